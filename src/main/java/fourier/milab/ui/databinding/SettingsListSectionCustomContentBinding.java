/*
 * Binds the custom content of a settings list section card to twelve typed references: text,
 * images, an EditText, two LinearLayouts, a CircleCheckBox for sensor selection, two NiceSpinners
 * and a picker sub-binding. Both inflate paths end in bind, which checks the twelve ids one after
 * another, wraps the picker view in OptionsPickerItemLayoutBinding and calls the private
 * constructor with the CardView root. A holder is never built with a missing child.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class SettingsListSectionCustomContentBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView arrowIcon;

  @NonNull
  public final TextView details;

  @NonNull
  public final EditText edit;

  @NonNull
  public final LinearLayout layoutInside;

  /**
   * Holds a binding for the included picker layout rather than the view, giving typed access to
   * its children.
   */
  @NonNull
  public final OptionsPickerItemLayoutBinding picker;

  @NonNull
  public final LinearLayout sensorCircleboxLayout;

  @NonNull
  public final ImageView sensorColor;

  @NonNull
  public final TextView sensorIcon;

  @NonNull
  public final CircleCheckBox sensorSelection;

  @NonNull
  public final NiceSpinner spinnerCommon;

  @NonNull
  public final NiceSpinner spinnerOther;

  @NonNull
  public final TextView title;

  private SettingsListSectionCustomContentBinding(@NonNull CardView rootView,
      @NonNull ImageView arrowIcon, @NonNull TextView details, @NonNull EditText edit,
      @NonNull LinearLayout layoutInside, @NonNull OptionsPickerItemLayoutBinding picker,
      @NonNull LinearLayout sensorCircleboxLayout, @NonNull ImageView sensorColor,
      @NonNull TextView sensorIcon, @NonNull CircleCheckBox sensorSelection,
      @NonNull NiceSpinner spinnerCommon, @NonNull NiceSpinner spinnerOther,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.arrowIcon = arrowIcon;
    this.details = details;
    this.edit = edit;
    this.layoutInside = layoutInside;
    this.picker = picker;
    this.sensorCircleboxLayout = sensorCircleboxLayout;
    this.sensorColor = sensorColor;
    this.sensorIcon = sensorIcon;
    this.sensorSelection = sensorSelection;
    this.spinnerCommon = spinnerCommon;
    this.spinnerOther = spinnerOther;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsListSectionCustomContentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is created detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsListSectionCustomContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater keeps it from attaching the view itself before bind runs. When
    // attachToParent is true, parent.addView is called, so parent must be non-null.
    View root = inflater.inflate(R.layout.settings_list_section_custom_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsListSectionCustomContentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step sets id before its lookup, and a null child breaks with id left on that child. A
    // layout missing only sensor_color and spinner_Other therefore reports sensor_color, the
    // earlier of the two.
    missingId: {
      id = R.id.arrow_icon;
      ImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrowIcon == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.edit;
      EditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.layout_Inside;
      LinearLayout layoutInside = ViewBindings.findChildViewById(rootView, id);
      if (layoutInside == null) {
        break missingId;
      }

      id = R.id.picker;
      View picker = ViewBindings.findChildViewById(rootView, id);
      if (picker == null) {
        break missingId;
      }
      // Created right after the picker view is found and before any sensor_ lookup runs.
      OptionsPickerItemLayoutBinding binding_picker = OptionsPickerItemLayoutBinding.bind(picker);

      id = R.id.sensor_circlebox_layout;
      LinearLayout sensorCircleboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (sensorCircleboxLayout == null) {
        break missingId;
      }

      id = R.id.sensor_color;
      ImageView sensorColor = ViewBindings.findChildViewById(rootView, id);
      if (sensorColor == null) {
        break missingId;
      }

      id = R.id.sensor_icon;
      TextView sensorIcon = ViewBindings.findChildViewById(rootView, id);
      if (sensorIcon == null) {
        break missingId;
      }

      id = R.id.sensor_selection;
      CircleCheckBox sensorSelection = ViewBindings.findChildViewById(rootView, id);
      if (sensorSelection == null) {
        break missingId;
      }

      id = R.id.spinner_Common;
      NiceSpinner spinnerCommon = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCommon == null) {
        break missingId;
      }

      // spinner_Common and spinner_Other are separate ids and both are required, even though the
      // two fields share the NiceSpinner type.
      id = R.id.spinner_Other;
      NiceSpinner spinnerOther = ViewBindings.findChildViewById(rootView, id);
      if (spinnerOther == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Constructor arguments follow field order, with the picker passed as its binding and the
      // root cast to CardView, which fails for any other root type.
      return new SettingsListSectionCustomContentBinding((CardView) rootView, arrowIcon, details,
          edit, layoutInside, binding_picker, sensorCircleboxLayout, sensorColor, sensorIcon,
          sensorSelection, spinnerCommon, spinnerOther, title);
    }
    // The failing id is resolved to its resource name, so the message reads like package:id/entry
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
