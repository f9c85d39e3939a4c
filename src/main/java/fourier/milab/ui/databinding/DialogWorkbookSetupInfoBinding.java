/*
 * Binds the dialog_workbook_setup_info layout, giving typed access to its LinearLayout root, two
 * ListViews and four TextViews. inflate creates the view tree and optionally adds it to a parent,
 * then delegates to bind. bind resolves the six children in a fixed order and throws
 * NullPointerException naming the first absent id, so callers receive either a fully populated
 * binding or an exception.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogWorkbookSetupInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ListView, so entries come from whatever adapter a caller sets. This class only locates it.
   */
  @NonNull
  public final ListView experimentAttrList;

  @NonNull
  public final TextView experimentTypeTitle;

  /**
   * The second ListView. It is required just like experimentAttrList, and a layout without
   * sensor_list cannot be bound.
   */
  @NonNull
  public final ListView sensorList;

  @NonNull
  public final TextView sensorListTitle;

  /**
   * This TextView is required whether or not a caller ever shows it, because bind rejects a layout
   * that lacks it.
   */
  @NonNull
  public final TextView sensorMissing;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only path to an instance and all six children have been checked first.
   */
  private DialogWorkbookSetupInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ListView experimentAttrList, @NonNull TextView experimentTypeTitle,
      @NonNull ListView sensorList, @NonNull TextView sensorListTitle,
      @NonNull TextView sensorMissing, @NonNull TextView title) {
    this.rootView = rootView;
    this.experimentAttrList = experimentAttrList;
    this.experimentTypeTitle = experimentTypeTitle;
    this.sensorList = sensorList;
    this.sensorListTitle = sensorListTitle;
    this.sensorMissing = sensorMissing;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWorkbookSetupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; getRoot returns the unattached LinearLayout.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWorkbookSetupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is called with attachToRoot false so it returns the layout root bind needs rather
    // than the parent. Attaching follows manually and requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_workbook_setup_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWorkbookSetupInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The order is experiment_attr_list, experiment_type_title, sensor_list, sensor_list_title,
    // sensor_missing, then title. With sensor_list and title both absent, the error names
    // sensor_list, since the block ends at the first gap.
    missingId: {
      id = R.id.experiment_attr_list;
      ListView experimentAttrList = ViewBindings.findChildViewById(rootView, id);
      if (experimentAttrList == null) {
        break missingId;
      }

      id = R.id.experiment_type_title;
      TextView experimentTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (experimentTypeTitle == null) {
        break missingId;
      }

      id = R.id.sensor_list;
      ListView sensorList = ViewBindings.findChildViewById(rootView, id);
      if (sensorList == null) {
        break missingId;
      }

      id = R.id.sensor_list_title;
      TextView sensorListTitle = ViewBindings.findChildViewById(rootView, id);
      if (sensorListTitle == null) {
        break missingId;
      }

      id = R.id.sensor_missing;
      TextView sensorMissing = ViewBindings.findChildViewById(rootView, id);
      if (sensorMissing == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all six lookups
      // have passed.
      return new DialogWorkbookSetupInfoBinding((LinearLayout) rootView, experimentAttrList,
          experimentTypeTitle, sensorList, sensorListTitle, sensorMissing, title);
    }
    // id holds the failed lookup's id at this point, because every break comes directly after
    // assigning it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
