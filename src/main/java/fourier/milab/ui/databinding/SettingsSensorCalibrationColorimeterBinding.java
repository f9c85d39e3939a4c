/*
 * Binds a colorimeter calibration panel, a LinearLayout root, to an info text, an inner
 * LinearLayout, a transmittance text and a ProgressBar. inflate creates the layout, and bind finds
 * the four children by id in a fixed order. It throws a NullPointerException naming the first
 * absent one, and otherwise builds the holder through the private constructor.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class SettingsSensorCalibrationColorimeterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView calibartionColorimeterInfoText;

  @NonNull
  public final LinearLayout calibrationColorimeterLayout;

  @NonNull
  public final TextView calibrationColorimeterTransmittance;

  @NonNull
  public final ProgressBar calibrationProgressbar;

  private SettingsSensorCalibrationColorimeterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView calibartionColorimeterInfoText,
      @NonNull LinearLayout calibrationColorimeterLayout,
      @NonNull TextView calibrationColorimeterTransmittance,
      @NonNull ProgressBar calibrationProgressbar) {
    this.rootView = rootView;
    this.calibartionColorimeterInfoText = calibartionColorimeterInfoText;
    this.calibrationColorimeterLayout = calibrationColorimeterLayout;
    this.calibrationColorimeterTransmittance = calibrationColorimeterTransmittance;
    this.calibrationProgressbar = calibrationProgressbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorCalibrationColorimeterBinding inflate(
      @NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorCalibrationColorimeterBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach. The manual addView below attaches only when asked, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.settings_sensor_calibration_colorimeter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorCalibrationColorimeterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id tracks the current lookup. If only calibration_progressbar is missing, the first three
    // lookups succeed and the break carries R.id.calibration_progressbar to the throw.
    missingId: {
      id = R.id.calibartion_colorimeter_info_text;
      TextView calibartionColorimeterInfoText = ViewBindings.findChildViewById(rootView, id);
      if (calibartionColorimeterInfoText == null) {
        break missingId;
      }

      id = R.id.calibration_colorimeter_layout;
      LinearLayout calibrationColorimeterLayout = ViewBindings.findChildViewById(rootView, id);
      if (calibrationColorimeterLayout == null) {
        break missingId;
      }

      id = R.id.calibration_colorimeter_transmittance;
      TextView calibrationColorimeterTransmittance = ViewBindings.findChildViewById(rootView, id);
      if (calibrationColorimeterTransmittance == null) {
        break missingId;
      }

      id = R.id.calibration_progressbar;
      ProgressBar calibrationProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (calibrationProgressbar == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; the four found children go straight into their
      // final fields.
      return new SettingsSensorCalibrationColorimeterBinding((LinearLayout) rootView,
          calibartionColorimeterInfoText, calibrationColorimeterLayout,
          calibrationColorimeterTransmittance, calibrationProgressbar);
    }
    // The resource name, not the raw int, goes into the exception message, so the missing view can
    // be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
