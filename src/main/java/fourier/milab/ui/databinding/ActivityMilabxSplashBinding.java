/*
 * Gives typed access to the splash screen's layout: an outer RelativeLayout root plus a
 * LinearLayout, an image and two text views. inflate builds the view tree and delegates to bind,
 * which looks the four children up one at a time and stops at the first absent one, so the error
 * names only that view even if several are missing. Every field is final and set once in the
 * private constructor, which only bind calls.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxSplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout defaultLayout;

  @NonNull
  public final ImageView imageViewSplash;

  @NonNull
  public final TextView textViewAppLabel;

  @NonNull
  public final TextView textViewLoading;

  private ActivityMilabxSplashBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout defaultLayout, @NonNull ImageView imageViewSplash,
      @NonNull TextView textViewAppLabel, @NonNull TextView textViewLoading) {
    this.rootView = rootView;
    this.defaultLayout = defaultLayout;
    this.imageViewSplash = imageViewSplash;
    this.textViewAppLabel = textViewAppLabel;
    this.textViewLoading = textViewLoading;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives the root parent-derived layout params without attaching
    // it; attaching happens below, and attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_milabx_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxSplashBinding bind(@NonNull View rootView) {
    // On a failed lookup, id still holds the view that was not found.
    int id;
    // The labeled block lets each failed lookup jump straight to the shared error path below;
    // reaching its end without a break means all four views were found.
    missingId: {
      id = R.id.default_Layout;
      LinearLayout defaultLayout = ViewBindings.findChildViewById(rootView, id);
      if (defaultLayout == null) {
        break missingId;
      }

      id = R.id.imageView_Splash;
      ImageView imageViewSplash = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSplash == null) {
        break missingId;
      }

      id = R.id.textView_AppLabel;
      TextView textViewAppLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppLabel == null) {
        break missingId;
      }

      id = R.id.textView_Loading;
      TextView textViewLoading = ViewBindings.findChildViewById(rootView, id);
      if (textViewLoading == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout, before any holder
      // is built.
      return new ActivityMilabxSplashBinding((RelativeLayout) rootView, defaultLayout,
          imageViewSplash, textViewAppLabel, textViewLoading);
    }
    // If only textView_Loading is absent, the first three lookups pass, id is left at that id, and
    // the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
