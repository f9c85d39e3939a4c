/*
 * Gives typed access to the twenty-one named child views of layout_connected_sensors_layout, under
 * a LinearLayout root. The children include three CardView containers, several LinearLayout,
 * ImageView and TextView children, and two CircleCheckBox views. Callers either inflate through
 * one of the overloads or pass an existing tree to bind. bind resolves every child by ID, one
 * after another, and only when all are present passes them with the cast root to the private
 * constructor. The holder keeps no other state, and its fields never change after construction.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.milab.ui.R;

public final class LayoutConnectedSensorsLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; unlike the public fields it is never looked up
   * by ID, only cast from the view handed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView accessoryButtonView;

  @NonNull
  public final ImageView accessoryImageView;

  @NonNull
  public final TextView detailsLabel;

  /**
   * One of three CardView fields; bind assigns the lookup result to this type, so a view of
   * another type at genericsensors_layout fails with ClassCastException.
   */
  @NonNull
  public final CardView genericsensorsLayout;

  @NonNull
  public final ImageView imageViewGenericList1;

  @NonNull
  public final ImageView imageViewGenericList2;

  @NonNull
  public final ImageView imageViewGenericList3;

  @NonNull
  public final LinearLayout layoutSectionContent;

  @NonNull
  public final ImageView sectionArrowIcon;

  @NonNull
  public final LinearLayout sectionSensorCircleboxLayout;

  @NonNull
  public final ImageView sectionSensorColor;

  /**
   * CircleCheckBox comes from the libui check-box package; sensorSelection below has the same type
   * and is bound the same way.
   */
  @NonNull
  public final CircleCheckBox sectionSensorSelection;

  @NonNull
  public final TextView sectionTitle;

  @NonNull
  public final LinearLayout sensorCircleboxLayout;

  @NonNull
  public final ImageView sensorColor;

  @NonNull
  public final TextView sensorIcon;

  @NonNull
  public final TextView sensorName;

  @NonNull
  public final CardView sensorSectionLayout;

  @NonNull
  public final CircleCheckBox sensorSelection;

  @NonNull
  public final CardView sensorsLayout;

  @NonNull
  public final TextView titleLabel;

  /**
   * Only bind calls this, and only after every argument was found, so each field is non-null as
   * annotated. Several parameters share a type, so a swapped argument would still compile and
   * silently bind the wrong view; keep the order in step with the field list.
   */
  private LayoutConnectedSensorsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView accessoryButtonView, @NonNull ImageView accessoryImageView,
      @NonNull TextView detailsLabel, @NonNull CardView genericsensorsLayout,
      @NonNull ImageView imageViewGenericList1, @NonNull ImageView imageViewGenericList2,
      @NonNull ImageView imageViewGenericList3, @NonNull LinearLayout layoutSectionContent,
      @NonNull ImageView sectionArrowIcon, @NonNull LinearLayout sectionSensorCircleboxLayout,
      @NonNull ImageView sectionSensorColor, @NonNull CircleCheckBox sectionSensorSelection,
      @NonNull TextView sectionTitle, @NonNull LinearLayout sensorCircleboxLayout,
      @NonNull ImageView sensorColor, @NonNull TextView sensorIcon, @NonNull TextView sensorName,
      @NonNull CardView sensorSectionLayout, @NonNull CircleCheckBox sensorSelection,
      @NonNull CardView sensorsLayout, @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.accessoryButtonView = accessoryButtonView;
    this.accessoryImageView = accessoryImageView;
    this.detailsLabel = detailsLabel;
    this.genericsensorsLayout = genericsensorsLayout;
    this.imageViewGenericList1 = imageViewGenericList1;
    this.imageViewGenericList2 = imageViewGenericList2;
    this.imageViewGenericList3 = imageViewGenericList3;
    this.layoutSectionContent = layoutSectionContent;
    this.sectionArrowIcon = sectionArrowIcon;
    this.sectionSensorCircleboxLayout = sectionSensorCircleboxLayout;
    this.sectionSensorColor = sectionSensorColor;
    this.sectionSensorSelection = sectionSensorSelection;
    this.sectionTitle = sectionTitle;
    this.sensorCircleboxLayout = sensorCircleboxLayout;
    this.sensorColor = sensorColor;
    this.sensorIcon = sensorIcon;
    this.sensorName = sensorName;
    this.sensorSectionLayout = sensorSectionLayout;
    this.sensorSelection = sensorSelection;
    this.sensorsLayout = sensorsLayout;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutConnectedSensorsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutConnectedSensorsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only provides layout parameters here; attaching is done by the flag
    // check below, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_connected_sensors_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutConnectedSensorsLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Twenty-one lookups run in field order and the first null result breaks out with id still
    // holding that entry. A layout lacking both sensor_color and titleLabel therefore reports only
    // sensor_color, because sensor_color is searched first.
    missingId: {
      id = R.id.accessoryButtonView;
      ImageView accessoryButtonView = ViewBindings.findChildViewById(rootView, id);
      if (accessoryButtonView == null) {
        break missingId;
      }

      id = R.id.accessoryImageView;
      ImageView accessoryImageView = ViewBindings.findChildViewById(rootView, id);
      if (accessoryImageView == null) {
        break missingId;
      }

      id = R.id.detailsLabel;
      TextView detailsLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailsLabel == null) {
        break missingId;
      }

      id = R.id.genericsensors_layout;
      CardView genericsensorsLayout = ViewBindings.findChildViewById(rootView, id);
      if (genericsensorsLayout == null) {
        break missingId;
      }

      // Field names follow the IDs with each underscore dropped and the next letter capitalised:
      // imageView_GenericList1 becomes imageViewGenericList1, and genericsensors_layout became
      // genericsensorsLayout above.
      id = R.id.imageView_GenericList1;
      ImageView imageViewGenericList1 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewGenericList1 == null) {
        break missingId;
      }

      id = R.id.imageView_GenericList2;
      ImageView imageViewGenericList2 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewGenericList2 == null) {
        break missingId;
      }

      id = R.id.imageView_GenericList3;
      ImageView imageViewGenericList3 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewGenericList3 == null) {
        break missingId;
      }

      id = R.id.layout_SectionContent;
      LinearLayout layoutSectionContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutSectionContent == null) {
        break missingId;
      }

      id = R.id.section_arrow_icon;
      ImageView sectionArrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (sectionArrowIcon == null) {
        break missingId;
      }

      id = R.id.section_sensor_circlebox_layout;
      LinearLayout sectionSensorCircleboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectionSensorCircleboxLayout == null) {
        break missingId;
      }

      id = R.id.section_sensor_color;
      ImageView sectionSensorColor = ViewBindings.findChildViewById(rootView, id);
      if (sectionSensorColor == null) {
        break missingId;
      }

      // Assigning to CircleCheckBox casts the result, so a different view type at
      // section_sensor_selection raises ClassCastException instead of the missing-ID exception.
      id = R.id.section_sensor_selection;
      CircleCheckBox sectionSensorSelection = ViewBindings.findChildViewById(rootView, id);
      if (sectionSensorSelection == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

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

      id = R.id.sensor_name;
      TextView sensorName = ViewBindings.findChildViewById(rootView, id);
      if (sensorName == null) {
        break missingId;
      }

      // The third CardView; together with genericsensorsLayout and sensorsLayout it must exist
      // under the root for bind to succeed.
      id = R.id.sensor_section_layout;
      CardView sensorSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (sensorSectionLayout == null) {
        break missingId;
      }

      id = R.id.sensor_selection;
      CircleCheckBox sensorSelection = ViewBindings.findChildViewById(rootView, id);
      if (sensorSelection == null) {
        break missingId;
      }

      id = R.id.sensors_layout;
      CardView sensorsLayout = ViewBindings.findChildViewById(rootView, id);
      if (sensorsLayout == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly. The root is cast to
      // LinearLayout only here, so a wrong root type fails after all twenty-one lookups have
      // succeeded.
      return new LayoutConnectedSensorsLayoutBinding((LinearLayout) rootView, accessoryButtonView,
          accessoryImageView, detailsLabel, genericsensorsLayout, imageViewGenericList1, imageViewGenericList2, imageViewGenericList3, layoutSectionContent, sectionArrowIcon,
          sectionSensorCircleboxLayout, sectionSensorColor, sectionSensorSelection, sectionTitle,
          sensorCircleboxLayout, sensorColor, sensorIcon, sensorName, sensorSectionLayout,
          sensorSelection, sensorsLayout, titleLabel);
    }
    // getResourceName turns the numeric ID back into its package:type/entry form, so a missing
    // titleLabel gives a message ending in id/titleLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
