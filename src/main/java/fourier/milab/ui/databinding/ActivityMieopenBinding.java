/*
 * Wraps the activity_mieopen layout, whose root is a ConstraintLayout, and exposes only that root;
 * no child views are looked up. Both inflate overloads inflate the layout, attach it to a parent
 * if asked, and pass the result to bind, which checks for null and casts.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class ActivityMieopenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ActivityMieopenBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMieopenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMieopenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's own root rather than parent, which
    // bind needs to cast; if attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_mieopen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMieopenBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityMieopenBinding((ConstraintLayout) rootView);
  }
}
