/*
 * Binds the toolbar_user_guide layout, whose Toolbar root is its only bound view, so bind performs
 * no child lookups and just wraps the root it is given.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

/**
 * ViewBinding for R.layout.toolbar_user_guide views.
 */
public final class ToolbarUserGuideBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  /**
   * Same object as rootView, exposed under the layout's own name for the toolbar.
   */
  @NonNull
  public final Toolbar toolbarExperiment;

  private ToolbarUserGuideBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbarExperiment) {
    this.rootView = rootView;
    this.toolbarExperiment = toolbarExperiment;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarUserGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the toolbar is created unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarUserGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar_user_guide, parent, false);
    // addView is called directly, so parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarUserGuideBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would reject a null root: casting null succeeds, so
    // without this check a null root would be stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a Toolbar.
    Toolbar toolbarExperiment = (Toolbar) rootView;

    return new ToolbarUserGuideBinding((Toolbar) rootView, toolbarExperiment);
  }
}
