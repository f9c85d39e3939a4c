/*
 * Binds the calibration_one_point_layout tree, a LinearLayout root, to an ImageView, two TextViews
 * and an EditText. inflate builds the tree and calls bind. bind looks up the four views in order
 * and throws naming the first one it can't find; otherwise it wraps the root and views. real1Value
 * is the only EditText, and reading or writing any of the views is left to the caller.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class CalibrationOnePointLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView lockUnlock1Button;

  @NonNull
  public final TextView measured1Value;

  @NonNull
  public final TextView pointTitle;

  @NonNull
  public final EditText real1Value;

  private CalibrationOnePointLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView lockUnlock1Button, @NonNull TextView measured1Value,
      @NonNull TextView pointTitle, @NonNull EditText real1Value) {
    this.rootView = rootView;
    this.lockUnlock1Button = lockUnlock1Button;
    this.measured1Value = measured1Value;
    this.pointTitle = pointTitle;
    this.real1Value = real1Value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalibrationOnePointLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is not attached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalibrationOnePointLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflate returns the LinearLayout root itself. Adding to parent is done below and
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.calibration_one_point_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalibrationOnePointLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The lookup order is lock_unlock_1_button, measured_1_value, point_title, real_1_value. id
      // is set before each one, so a break leaves the first missing id in it.
      id = R.id.lock_unlock_1_button;
      // Only descendants of rootView are searched, and a root that is not a ViewGroup makes this
      // first lookup fail.
      ImageView lockUnlock1Button = ViewBindings.findChildViewById(rootView, id);
      if (lockUnlock1Button == null) {
        break missingId;
      }

      id = R.id.measured_1_value;
      TextView measured1Value = ViewBindings.findChildViewById(rootView, id);
      if (measured1Value == null) {
        break missingId;
      }

      id = R.id.point_title;
      TextView pointTitle = ViewBindings.findChildViewById(rootView, id);
      if (pointTitle == null) {
        break missingId;
      }

      id = R.id.real_1_value;
      EditText real1Value = ViewBindings.findChildViewById(rootView, id);
      if (real1Value == null) {
        break missingId;
      }

      // ClassCastException if the root is not a LinearLayout.
      return new CalibrationOnePointLayoutBinding((LinearLayout) rootView, lockUnlock1Button,
          measured1Value, pointTitle, real1Value);
    }
    // getResourceName renders the id as package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
