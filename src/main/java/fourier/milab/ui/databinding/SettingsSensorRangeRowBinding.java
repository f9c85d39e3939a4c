/*
 * Gives typed access to the settings_sensor_range_row layout, a LinearLayout with a NiceSpinner
 * under spinner_Common and a TextView under title. Inflation and binding share one path through
 * bind, which either returns a complete binding or throws, never a partial one.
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

public final class SettingsSensorRangeRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NiceSpinner spinnerCommon;

  @NonNull
  public final TextView title;

  private SettingsSensorRangeRowBinding(@NonNull LinearLayout rootView,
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
  public static SettingsSensorRangeRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorRangeRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached even when attachToParent is true. The parent, if given, only
    // shapes the layout params, and addView below attaches the view, so a non-null parent is
    // required in that case.
    View root = inflater.inflate(R.layout.settings_sensor_range_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorRangeRowBinding bind(@NonNull View rootView) {

    int id;
    // The shared id variable is what the error path reports: breaking after the spinner lookup
    // leaves id equal to R.id.spinner_Common.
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

      // The cast assumes a LinearLayout root; any other root type throws ClassCastException.
      return new SettingsSensorRangeRowBinding((LinearLayout) rootView, spinnerCommon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
