/*
 * Binds the picker_layout layout, a LinearLayout holding three PickerView children indexed 0 to 2.
 * inflate creates the tree and passes its root to bind. bind finds each picker by ID in index
 * order and throws NullPointerException naming the first missing one; when all three exist it
 * returns them in a new instance.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.pickerview.PickerView;
import fourier.milab.ui.R;

public final class PickerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PickerView pickerValue0;

  @NonNull
  public final PickerView pickerValue1;

  @NonNull
  public final PickerView pickerValue2;

  private PickerLayoutBinding(@NonNull LinearLayout rootView, @NonNull PickerView pickerValue0,
      @NonNull PickerView pickerValue1, @NonNull PickerView pickerValue2) {
    this.rootView = rootView;
    this.pickerValue0 = pickerValue0;
    this.pickerValue1 = pickerValue1;
    this.pickerValue2 = pickerValue2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is returned detached with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.picker_layout, parent, false);
    // Attaching is done here rather than by the inflater, and needs a non-null parent when the
    // flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickerLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.picker_value_0;
      PickerView pickerValue0 = ViewBindings.findChildViewById(rootView, id);
      if (pickerValue0 == null) {
        break missingId;
      }

      id = R.id.picker_value_1;
      PickerView pickerValue1 = ViewBindings.findChildViewById(rootView, id);
      // With picker_value_0 present and picker_value_1 absent, the break leaves id at
      // R.id.picker_value_1, so that name goes into the message.
      if (pickerValue1 == null) {
        break missingId;
      }

      id = R.id.picker_value_2;
      PickerView pickerValue2 = ViewBindings.findChildViewById(rootView, id);
      if (pickerValue2 == null) {
        break missingId;
      }

      return new PickerLayoutBinding((LinearLayout) rootView, pickerValue0, pickerValue1,
          pickerValue2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
