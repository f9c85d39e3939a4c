/*
 * Binds an average-calibration settings panel, a LinearLayout root, to six children: two
 * LinearLayouts for an in-progress message and info, a point title, a ProgressBar, the
 * lock_unlock_1_button ImageView and the real_1_value EditText. inflate builds the layout and
 * hands it to bind, which resolves the six ids in declaration order. It constructs the holder only
 * when all six exist, and otherwise throws with the first missing name.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class SettingsSensorAvgCalibrationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout avgCalibrationInProgressMessage;

  @NonNull
  public final LinearLayout avgCalibrationInfoLayout;

  @NonNull
  public final TextView avgPointTitle;

  @NonNull
  public final ProgressBar calibrationProgressbar;

  @NonNull
  public final ImageView lockUnlock1Button;

  @NonNull
  public final EditText real1Value;

  private SettingsSensorAvgCalibrationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout avgCalibrationInProgressMessage,
      @NonNull LinearLayout avgCalibrationInfoLayout, @NonNull TextView avgPointTitle,
      @NonNull ProgressBar calibrationProgressbar, @NonNull ImageView lockUnlock1Button,
      @NonNull EditText real1Value) {
    this.rootView = rootView;
    this.avgCalibrationInProgressMessage = avgCalibrationInProgressMessage;
    this.avgCalibrationInfoLayout = avgCalibrationInfoLayout;
    this.avgPointTitle = avgPointTitle;
    this.calibrationProgressbar = calibrationProgressbar;
    this.lockUnlock1Button = lockUnlock1Button;
    this.real1Value = real1Value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorAvgCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view with no parent, so it is neither attached nor given container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorAvgCalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params during inflation. Adding the view happens in the next
    // step, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.settings_sensor_avg_calibration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorAvgCalibrationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each failed lookup breaks with id naming that view. If avg_point_title is absent, the two
    // LinearLayouts before it were found and the message names avg_point_title.
    missingId: {
      id = R.id.avg_calibration_in_progress_message;
      LinearLayout avgCalibrationInProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (avgCalibrationInProgressMessage == null) {
        break missingId;
      }

      id = R.id.avg_calibration_info_layout;
      LinearLayout avgCalibrationInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (avgCalibrationInfoLayout == null) {
        break missingId;
      }

      id = R.id.avg_point_title;
      TextView avgPointTitle = ViewBindings.findChildViewById(rootView, id);
      if (avgPointTitle == null) {
        break missingId;
      }

      id = R.id.calibration_progressbar;
      ProgressBar calibrationProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (calibrationProgressbar == null) {
        break missingId;
      }

      id = R.id.lock_unlock_1_button;
      ImageView lockUnlock1Button = ViewBindings.findChildViewById(rootView, id);
      if (lockUnlock1Button == null) {
        break missingId;
      }

      id = R.id.real_1_value;
      EditText real1Value = ViewBindings.findChildViewById(rootView, id);
      if (real1Value == null) {
        break missingId;
      }

      // Casting to LinearLayout requires the bound root to be one; the constructor then stores
      // each child in its matching final field.
      return new SettingsSensorAvgCalibrationBinding((LinearLayout) rootView,
          avgCalibrationInProgressMessage, avgCalibrationInfoLayout, avgPointTitle,
          calibrationProgressbar, lockUnlock1Button, real1Value);
    }
    // getResourceName maps the failing id to a readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
