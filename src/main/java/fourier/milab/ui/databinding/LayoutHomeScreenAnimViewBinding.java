/*
 * Wraps the layout_home_screen_anim_view tree, a FrameLayout root with one ImageView child, in an
 * immutable holder. inflate builds the tree and hands it to bind, which throws with the ID's name
 * if the child is absent.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class LayoutHomeScreenAnimViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageView;

  private LayoutHomeScreenAnimViewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHomeScreenAnimViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHomeScreenAnimViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching follows below and needs a
    // non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.layout_home_screen_anim_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHomeScreenAnimViewBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, any break leaves id at R.id.image_view, so that is the only name the
    // exception can report.
    missingId: {
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a root of another type throws ClassCastException here.
      return new LayoutHomeScreenAnimViewBinding((FrameLayout) rootView, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
