/*
 * Binds the settings_sensor_info_layout view tree, whose root is a CardView, to two LinearLayout
 * fields and four TextView fields. inflate creates the tree and calls bind. bind resolves the six
 * child ids one after another and builds the binding only when each is present; otherwise it
 * throws NullPointerException with the resource name of the first absent id. All fields are final
 * and set once by the private constructor.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class SettingsSensorInfoLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is CardView rather than View.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final LinearLayout layoutSensorIcon;

  @NonNull
  public final TextView textViewDetails;

  @NonNull
  public final TextView textViewReadingValue;

  @NonNull
  public final TextView textViewSensorIcon;

  @NonNull
  public final TextView textViewTitle;

  private SettingsSensorInfoLayoutBinding(@NonNull CardView rootView,
      @NonNull LinearLayout layoutContent, @NonNull LinearLayout layoutSensorIcon,
      @NonNull TextView textViewDetails, @NonNull TextView textViewReadingValue,
      @NonNull TextView textViewSensorIcon, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.layoutContent = layoutContent;
    this.layoutSensorIcon = layoutSensorIcon;
    this.textViewDetails = textViewDetails;
    this.textViewReadingValue = textViewReadingValue;
    this.textViewSensorIcon = textViewSensorIcon;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSensorInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is created detached and with no
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSensorInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout params. Attaching is done separately
    // below, so a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.settings_sensor_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSensorInfoLayoutBinding bind(@NonNull View rootView) {

    int id;
    // Lookups follow the order layout_Content, layout_SensorIcon, textView_Details,
    // textView_ReadingValue, textView_SensorIcon, textView_Title. A layout lacking both
    // textView_Details and textView_Title reports only textView_Details.
    missingId: {
      id = R.id.layout_Content;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layout_SensorIcon;
      LinearLayout layoutSensorIcon = ViewBindings.findChildViewById(rootView, id);
      if (layoutSensorIcon == null) {
        break missingId;
      }

      id = R.id.textView_Details;
      TextView textViewDetails = ViewBindings.findChildViewById(rootView, id);
      if (textViewDetails == null) {
        break missingId;
      }

      id = R.id.textView_ReadingValue;
      TextView textViewReadingValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewReadingValue == null) {
        break missingId;
      }

      id = R.id.textView_SensorIcon;
      TextView textViewSensorIcon = ViewBindings.findChildViewById(rootView, id);
      if (textViewSensorIcon == null) {
        break missingId;
      }

      id = R.id.textView_Title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a CardView.
      return new SettingsSensorInfoLayoutBinding((CardView) rootView, layoutContent,
          layoutSensorIcon, textViewDetails, textViewReadingValue, textViewSensorIcon,
          textViewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
