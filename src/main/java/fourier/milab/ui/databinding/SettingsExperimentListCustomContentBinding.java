/*
 * Binds the custom content of an experiment-list settings card: a CardView root holding arrow and
 * icon images, a CircleCheckBox, details and title text, an EditText, an inner LinearLayout, a
 * NiceSpinner and a picker sub-layout. bind walks these nine ids in a fixed order, wraps the
 * picker view in its own OptionsPickerItemLayoutBinding, and passes everything to the private
 * constructor. The first id not found ends the walk with a NullPointerException naming it.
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

public final class SettingsExperimentListCustomContentBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView arrowIcon;

  @NonNull
  public final CircleCheckBox checkbox;

  @NonNull
  public final TextView details;

  @NonNull
  public final EditText edit;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout layoutInside;

  /**
   * Unlike the other fields this holds a binding, not a view, so callers reach the picker's
   * children through it rather than through the root.
   */
  @NonNull
  public final OptionsPickerItemLayoutBinding picker;

  @NonNull
  public final NiceSpinner spinnerCommon;

  @NonNull
  public final TextView title;

  private SettingsExperimentListCustomContentBinding(@NonNull CardView rootView,
      @NonNull ImageView arrowIcon, @NonNull CircleCheckBox checkbox, @NonNull TextView details,
      @NonNull EditText edit, @NonNull ImageView icon, @NonNull LinearLayout layoutInside,
      @NonNull OptionsPickerItemLayoutBinding picker, @NonNull NiceSpinner spinnerCommon,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.arrowIcon = arrowIcon;
    this.checkbox = checkbox;
    this.details = details;
    this.edit = edit;
    this.icon = icon;
    this.layoutInside = layoutInside;
    this.picker = picker;
    this.spinnerCommon = spinnerCommon;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsExperimentListCustomContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsExperimentListCustomContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params here. When attachToParent is true the
    // view is added afterwards, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.settings_experiment_list_custom_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsExperimentListCustomContentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup so that after a break it identifies the one that failed.
    // For example, a layout with every child except spinner_Common reaches the throw with id equal
    // to R.id.spinner_Common.
    missingId: {
      id = R.id.arrow_icon;
      ImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrowIcon == null) {
        break missingId;
      }

      id = R.id.checkbox;
      CircleCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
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

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.layout_Inside;
      LinearLayout layoutInside = ViewBindings.findChildViewById(rootView, id);
      if (layoutInside == null) {
        break missingId;
      }

      id = R.id.picker;
      // The picker is fetched as a plain View because only its sub-binding is kept, not its
      // concrete type.
      View picker = ViewBindings.findChildViewById(rootView, id);
      if (picker == null) {
        break missingId;
      }
      // The sub-binding is built as soon as the picker view is found, before spinner_Common and
      // title are looked up, so its own lookups happen in the middle of this sequence.
      OptionsPickerItemLayoutBinding binding_picker = OptionsPickerItemLayoutBinding.bind(picker);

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

      // The cast requires the bound root to be a CardView; the nested picker binding is passed in
      // place of the raw picker view.
      return new SettingsExperimentListCustomContentBinding((CardView) rootView, arrowIcon,
          checkbox, details, edit, icon, layoutInside, binding_picker, spinnerCommon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
