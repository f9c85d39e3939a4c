/*
 * Binds a sensor calibrate section card, rooted at a CardView, to a calibrate label, an arrow-down
 * image and a title label. inflate produces the view, and bind resolves button_Calibrate,
 * imageButton_ArrowDown and titleLabel in that order before calling the private constructor.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class SettingsSensorCalibrateSectionBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Held as a TextView, so only TextView methods are available on it without a cast.
   */
  @NonNull
  public final TextView buttonCalibrate;

  @NonNull
  public final ImageView imageButtonArrowDown;

  @NonNull
  public final TextView titleLabel;

  private SettingsSensorCalibrateSectionBinding(@NonNull CardView rootView,
      @NonNull TextView buttonCalibrate, @NonNull ImageView imageButtonArrowDown,
      @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.buttonCalibrate = buttonCalibrate;
    this.imageButtonArrowDown = imageButtonArrowDown;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorCalibrateSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorCalibrateSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the view is added to parent after inflation, so parent must be
    // non-null then; the inflater itself never attaches it here.
    View root = inflater.inflate(R.layout.settings_sensor_calibrate_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorCalibrateSectionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Breaking out leaves id at the failed lookup. With button_Calibrate present but
    // imageButton_ArrowDown absent, titleLabel is never looked up and the message names
    // imageButton_ArrowDown.
    missingId: {
      id = R.id.button_Calibrate;
      TextView buttonCalibrate = ViewBindings.findChildViewById(rootView, id);
      if (buttonCalibrate == null) {
        break missingId;
      }

      id = R.id.imageButton_ArrowDown;
      ImageView imageButtonArrowDown = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonArrowDown == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // Requires the root to be a CardView.
      return new SettingsSensorCalibrateSectionBinding((CardView) rootView, buttonCalibrate,
          imageButtonArrowDown, titleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
