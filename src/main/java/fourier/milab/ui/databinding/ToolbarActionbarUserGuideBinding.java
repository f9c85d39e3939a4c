/*
 * Binds the toolbar_actionbar_user_guide layout, whose root is a Toolbar, to typed fields for its
 * app-name text, two image buttons and two separator views. bind checks those five child ids in
 * order and throws NullPointerException naming the first absent one. The toolbar field needs no
 * lookup because it is the root itself. inflate always ends in bind, so each instance has every
 * field set.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ToolbarActionbarUserGuideBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageButton home;

  @NonNull
  public final ImageButton logo;

  /**
   * Typed as plain View, so any view class carrying separator_left satisfies the binding.
   */
  @NonNull
  public final View separatorLeft;

  @NonNull
  public final View separatorRight;

  /**
   * Refers to the same object as rootView, so getRoot and this field are interchangeable.
   */
  @NonNull
  public final Toolbar toolbar;

  private ToolbarActionbarUserGuideBinding(@NonNull Toolbar rootView, @NonNull TextView appName,
      @NonNull ImageButton home, @NonNull ImageButton logo, @NonNull View separatorLeft,
      @NonNull View separatorRight, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appName = appName;
    this.home = home;
    this.logo = logo;
    this.separatorLeft = separatorLeft;
    this.separatorRight = separatorRight;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarActionbarUserGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarActionbarUserGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the parent only contributes layout params. Attaching
    // with addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_actionbar_user_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarActionbarUserGuideBinding bind(@NonNull View rootView) {

    int id;
    // The order is app_name, home, logo, separator_left, separator_right. For example, with logo
    // absent, id equals R.id.logo at the break and the message names it.
    missingId: {
      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.home;
      ImageButton home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageButton logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.separator_left;
      View separatorLeft = ViewBindings.findChildViewById(rootView, id);
      if (separatorLeft == null) {
        break missingId;
      }

      id = R.id.separator_right;
      View separatorRight = ViewBindings.findChildViewById(rootView, id);
      if (separatorRight == null) {
        break missingId;
      }

      // No lookup and no null check here. The cast throws ClassCastException if the root is not a
      // Toolbar, and this field and the constructor's root argument are the same object.
      Toolbar toolbar = (Toolbar) rootView;

      return new ToolbarActionbarUserGuideBinding((Toolbar) rootView, appName, home, logo,
          separatorLeft, separatorRight, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
