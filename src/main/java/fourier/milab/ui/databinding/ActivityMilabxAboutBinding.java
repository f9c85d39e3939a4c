/*
 * Binds the activity_milabx_about layout to typed final fields: a RelativeLayout root holding a
 * logo image, two linear layouts and five text views. Callers either use an inflate overload or
 * pass an already inflated root to bind. bind looks each view up by ID in a fixed order and builds
 * the binding only when all eight are found. The root and every field are set once in the private
 * constructor, so a binding stays tied to one view tree.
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

public final class ActivityMilabxAboutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageViewEinsteinLogo;

  @NonNull
  public final LinearLayout layoutLoggerInfo;

  @NonNull
  public final LinearLayout layoutLogo;

  @NonNull
  public final TextView textViewAppLabel;

  @NonNull
  public final TextView textViewBootVersion;

  @NonNull
  public final TextView textViewFWVersion;

  @NonNull
  public final TextView textViewHWVersion;

  @NonNull
  public final TextView textViewMilABXVersion;

  private ActivityMilabxAboutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageViewEinsteinLogo, @NonNull LinearLayout layoutLoggerInfo,
      @NonNull LinearLayout layoutLogo, @NonNull TextView textViewAppLabel,
      @NonNull TextView textViewBootVersion, @NonNull TextView textViewFWVersion,
      @NonNull TextView textViewHWVersion, @NonNull TextView textViewMilABXVersion) {
    this.rootView = rootView;
    this.imageViewEinsteinLogo = imageViewEinsteinLogo;
    this.layoutLoggerInfo = layoutLoggerInfo;
    this.layoutLogo = layoutLogo;
    this.textViewAppLabel = textViewAppLabel;
    this.textViewBootVersion = textViewBootVersion;
    this.textViewFWVersion = textViewFWVersion;
    this.textViewHWVersion = textViewHWVersion;
    this.textViewMilABXVersion = textViewMilABXVersion;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root instead of parent; when
    // attachToParent is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_milabx_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxAboutBinding bind(@NonNull View rootView) {
    // id always holds the ID being looked up, so after a break it names the view that was not
    // found.
    int id;
    // A null lookup leaves this labeled block early and skips the lookups after it, so only the
    // first missing view is ever reported.
    missingId: {
      id = R.id.imageView_EinsteinLogo;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when none has the ID.
      ImageView imageViewEinsteinLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewEinsteinLogo == null) {
        break missingId;
      }

      id = R.id.layout_LoggerInfo;
      LinearLayout layoutLoggerInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoggerInfo == null) {
        break missingId;
      }

      id = R.id.layout_Logo;
      LinearLayout layoutLogo = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogo == null) {
        break missingId;
      }

      id = R.id.textView_AppLabel;
      TextView textViewAppLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppLabel == null) {
        break missingId;
      }

      id = R.id.textView_BootVersion;
      TextView textViewBootVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewBootVersion == null) {
        break missingId;
      }

      id = R.id.textView_FWVersion;
      TextView textViewFWVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewFWVersion == null) {
        break missingId;
      }

      id = R.id.textView_HWVersion;
      TextView textViewHWVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewHWVersion == null) {
        break missingId;
      }

      id = R.id.textView_MilABXVersion;
      TextView textViewMilABXVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewMilABXVersion == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new ActivityMilabxAboutBinding((RelativeLayout) rootView, imageViewEinsteinLogo,
          layoutLoggerInfo, layoutLogo, textViewAppLabel, textViewBootVersion, textViewFWVersion,
          textViewHWVersion, textViewMilABXVersion);
    }
    // Example: with the logo found but layout_LoggerInfo absent, the second check breaks with id
    // set to R.id.layout_LoggerInfo, and getResourceName turns it into its package:type/entry name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
