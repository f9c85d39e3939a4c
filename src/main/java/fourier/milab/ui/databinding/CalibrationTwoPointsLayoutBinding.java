/*
 * Binds the calibration_two_points_layout tree, a LinearLayout root, to two sets of four views
 * numbered 1 and 2. Each set holds a lockUnlock ImageView, a measured TextView, a title TextView
 * and a real-value EditText. inflate builds the tree and hands it to bind, which looks up all
 * eight by id and throws naming the first absent one; otherwise it wraps the root and views. The
 * lock_unlock_1_button, measured_1_value and real_1_value ids are also bound by the one-point
 * binding, but each binding searches only under its own root.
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

public final class CalibrationTwoPointsLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView lockUnlock1Button;

  @NonNull
  public final ImageView lockUnlock2Button;

  @NonNull
  public final TextView measured1Value;

  @NonNull
  public final TextView measured2Value;

  @NonNull
  public final TextView point1Title;

  @NonNull
  public final TextView point2Title;

  @NonNull
  public final EditText real1Value;

  @NonNull
  public final EditText real2Value;

  private CalibrationTwoPointsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView lockUnlock1Button, @NonNull ImageView lockUnlock2Button,
      @NonNull TextView measured1Value, @NonNull TextView measured2Value,
      @NonNull TextView point1Title, @NonNull TextView point2Title, @NonNull EditText real1Value,
      @NonNull EditText real2Value) {
    this.rootView = rootView;
    this.lockUnlock1Button = lockUnlock1Button;
    this.lockUnlock2Button = lockUnlock2Button;
    this.measured1Value = measured1Value;
    this.measured2Value = measured2Value;
    this.point1Title = point1Title;
    this.point2Title = point2Title;
    this.real1Value = real1Value;
    this.real2Value = real2Value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalibrationTwoPointsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is not attached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalibrationTwoPointsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflate, so the returned view is the root. The parent, if any, supplies layout
    // parameters and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.calibration_two_points_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalibrationTwoPointsLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order is both lock buttons, both measured values, both titles, then both real values.
      // id holds the current lookup, so if point_2_title and real_1_value are both missing, the
      // error names point_2_title.
      id = R.id.lock_unlock_1_button;
      // findChildViewById walks the descendants of rootView, never the root, and a root that is
      // not a ViewGroup fails here.
      ImageView lockUnlock1Button = ViewBindings.findChildViewById(rootView, id);
      if (lockUnlock1Button == null) {
        break missingId;
      }

      id = R.id.lock_unlock_2_button;
      ImageView lockUnlock2Button = ViewBindings.findChildViewById(rootView, id);
      if (lockUnlock2Button == null) {
        break missingId;
      }

      id = R.id.measured_1_value;
      TextView measured1Value = ViewBindings.findChildViewById(rootView, id);
      if (measured1Value == null) {
        break missingId;
      }

      id = R.id.measured_2_value;
      TextView measured2Value = ViewBindings.findChildViewById(rootView, id);
      if (measured2Value == null) {
        break missingId;
      }

      id = R.id.point_1_title;
      TextView point1Title = ViewBindings.findChildViewById(rootView, id);
      if (point1Title == null) {
        break missingId;
      }

      id = R.id.point_2_title;
      TextView point2Title = ViewBindings.findChildViewById(rootView, id);
      if (point2Title == null) {
        break missingId;
      }

      id = R.id.real_1_value;
      EditText real1Value = ViewBindings.findChildViewById(rootView, id);
      if (real1Value == null) {
        break missingId;
      }

      id = R.id.real_2_value;
      EditText real2Value = ViewBindings.findChildViewById(rootView, id);
      if (real2Value == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new CalibrationTwoPointsLayoutBinding((LinearLayout) rootView, lockUnlock1Button,
          lockUnlock2Button, measured1Value, measured2Value, point1Title, point2Title, real1Value,
          real2Value);
    }
    // The message ends with the failed id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
