/*
 * Binds the user-guide layout, which exposes no child views: its one public field, mainscreen, is
 * the RelativeLayout root itself, so bind needs no id lookups and fails only on a null or wrongly
 * typed root.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class ActivityMilabxUserGuideBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout mainscreen;

  private ActivityMilabxUserGuideBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout mainscreen) {
    this.rootView = rootView;
    this.mainscreen = mainscreen;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxUserGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxUserGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_milabx_user_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxUserGuideBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id error here; the only failure reported by name
    // is a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // mainscreen and getRoot return the same object, so a change made through either is seen by
    // both.
    RelativeLayout mainscreen = (RelativeLayout) rootView;

    return new ActivityMilabxUserGuideBinding((RelativeLayout) rootView, mainscreen);
  }
}
