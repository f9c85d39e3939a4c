/*
 * Gives typed access to the views of the settings_sensor_calibration_smart_pulley layout: a
 * NiceSpinner under spinner_Common and a TextView under title. The inflate overloads create the
 * tree and defer to bind. If a view is absent, bind throws an exception naming the first absent id
 * rather than returning a partial binding.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class SettingsSensorCalibrationSmartPulleyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NiceSpinner spinnerCommon;

  @NonNull
  public final TextView title;

  private SettingsSensorCalibrationSmartPulleyBinding(@NonNull LinearLayout rootView,
      @NonNull NiceSpinner spinnerCommon, @NonNull TextView title) {
    this.rootView = rootView;
    this.spinnerCommon = spinnerCommon;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorCalibrationSmartPulleyBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorCalibrationSmartPulleyBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_sensor_calibration_smart_pulley, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorCalibrationSmartPulleyBinding bind(@NonNull View rootView) {

    int id;
    // Lookups run in field order, spinner first. If both views are absent, only spinner_Common is
    // reported, because the first failure breaks out of the block.
    missingId: {
      id = R.id.spinner_Common;
      NiceSpinner spinnerCommon = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCommon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SettingsSensorCalibrationSmartPulleyBinding((LinearLayout) rootView, spinnerCommon,
          title);
    }
    // getResourceName turns the int id into a package:id/name string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
