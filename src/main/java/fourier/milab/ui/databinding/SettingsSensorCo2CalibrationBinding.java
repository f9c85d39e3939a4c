/*
 * Binds the settings_sensor_co2_calibration layout to four typed fields: a TextView, a ProgressBar
 * and two LinearLayout containers, all looked up under a LinearLayout root. Inflation always goes
 * through bind, which checks the four ids in a fixed order. If one cannot be found, bind throws
 * NullPointerException naming the first such id, so a constructed binding never holds a null view.
 * Callers reach the views through the public fields, and getRoot returns the inflated root.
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

public final class SettingsSensorCo2CalibrationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView calibrationMessage;

  @NonNull
  public final ProgressBar calibrationProgressbar;

  @NonNull
  public final LinearLayout co2CalibrationInProgressMessage;

  @NonNull
  public final LinearLayout co2CalibrationMessageLayout;

  private SettingsSensorCo2CalibrationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView calibrationMessage, @NonNull ProgressBar calibrationProgressbar,
      @NonNull LinearLayout co2CalibrationInProgressMessage,
      @NonNull LinearLayout co2CalibrationMessageLayout) {
    this.rootView = rootView;
    this.calibrationMessage = calibrationMessage;
    this.calibrationProgressbar = calibrationProgressbar;
    this.co2CalibrationInProgressMessage = co2CalibrationInProgressMessage;
    this.co2CalibrationMessageLayout = co2CalibrationMessageLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorCo2CalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorCo2CalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the root take layout params suited to that
    // parent without being added yet. Adding happens only on the next line, so attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.settings_sensor_co2_calibration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorCo2CalibrationBinding bind(@NonNull View rootView) {

    int id;
    // Each step stores the id before its lookup. If calibration_progressbar is absent, the text
    // view check passes and the second check breaks, leaving id equal to
    // R.id.calibration_progressbar when the message is built.
    missingId: {
      id = R.id.calibration_message;
      TextView calibrationMessage = ViewBindings.findChildViewById(rootView, id);
      if (calibrationMessage == null) {
        break missingId;
      }

      id = R.id.calibration_progressbar;
      ProgressBar calibrationProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (calibrationProgressbar == null) {
        break missingId;
      }

      id = R.id.co2_calibration_in_progress_message;
      LinearLayout co2CalibrationInProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (co2CalibrationInProgressMessage == null) {
        break missingId;
      }

      id = R.id.co2_calibration_message_layout;
      LinearLayout co2CalibrationMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (co2CalibrationMessageLayout == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a LinearLayout throws
      // ClassCastException here, after all four children were found.
      return new SettingsSensorCo2CalibrationBinding((LinearLayout) rootView, calibrationMessage,
          calibrationProgressbar, co2CalibrationInProgressMessage, co2CalibrationMessageLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
