/*
 * Binds the activity_milabx_base_activity layout, whose FrameLayout root is also exposed as
 * contentRoot, so getRoot() and contentRoot are the same object. inflate creates the view tree
 * without the inflater attaching it, adds it to parent if asked, then calls bind, which checks for
 * null and casts.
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

public final class ActivityMilabxBaseActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentRoot;

  private ActivityMilabxBaseActivityBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout contentRoot) {
    this.rootView = rootView;
    this.contentRoot = contentRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxBaseActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxBaseActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_milabx_base_activity, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxBaseActivityBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is made: the root view is reused, so a View that is not a FrameLayout fails
    // here with ClassCastException.
    FrameLayout contentRoot = (FrameLayout) rootView;

    return new ActivityMilabxBaseActivityBinding((FrameLayout) rootView, contentRoot);
  }
}
