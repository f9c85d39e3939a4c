/*
 * Gives typed access to the views of the settings_sensor_calibration_drop_counter layout. Both
 * inflate overloads build the view tree and pass it to bind. bind finds the edit and title
 * children by id and constructs the binding only when both exist, so every public field of an
 * instance is non-null.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class SettingsSensorCalibrationDropCounterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText edit;

  @NonNull
  public final TextView title;

  private SettingsSensorCalibrationDropCounterBinding(@NonNull LinearLayout rootView,
      @NonNull EditText edit, @NonNull TextView title) {
    this.rootView = rootView;
    this.edit = edit;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorCalibrationDropCounterBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorCalibrationDropCounterBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so the parent only lends its layout params.
    // The view is then added with addView, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.settings_sensor_calibration_drop_counter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorCalibrationDropCounterBinding bind(@NonNull View rootView) {

    int id;
    // id is reassigned before each lookup, so a break leaves it holding the first id not found.
    // For example, a layout without R.id.title breaks with id equal to R.id.title.
    missingId: {
      id = R.id.edit;
      EditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SettingsSensorCalibrationDropCounterBinding((LinearLayout) rootView, edit, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
