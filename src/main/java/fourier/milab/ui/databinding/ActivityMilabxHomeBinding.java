/*
 * Wraps the home layout, whose root is a single FrameLayout, in a binding with two fields that
 * hold that same view. bind looks up no children: it only checks for null and casts, while inflate
 * builds the tree and optionally adds it to a parent first.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class ActivityMilabxHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the root itself, not a child, so drawerLayout and getRoot() return the same
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout drawerLayout;

  private ActivityMilabxHomeBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout drawerLayout) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_milabx_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxHomeBinding bind(@NonNull View rootView) {
    // Casting null does not throw, so without this check a null argument would yield a binding
    // whose non-null fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout drawerLayout = (FrameLayout) rootView;

    return new ActivityMilabxHomeBinding((FrameLayout) rootView, drawerLayout);
  }
}
