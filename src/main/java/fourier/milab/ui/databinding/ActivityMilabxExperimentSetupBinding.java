/*
 * Binds the twelve child views of the experiment-setup layout to typed final fields. Any inflate
 * call feeds its freshly inflated root into bind, which is also usable directly on an existing
 * view. bind checks the children one at a time and creates the binding through the private
 * constructor only once all of them are present. Otherwise it throws, naming the first id it could
 * not find.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class ActivityMilabxExperimentSetupBinding implements ViewBinding {
  /**
   * Holds the root handed to bind, cast to RelativeLayout, and exposed only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText editTextDistance;

  @NonNull
  public final EditText editTextManualSampleTitle;

  @NonNull
  public final EditText editTextManualSampleUnit;

  @NonNull
  public final ImageView imageViewInfo;

  @NonNull
  public final LinearLayout layoutExperimentType;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutInfo;

  @NonNull
  public final LinearLayout layoutManualUnit;

  @NonNull
  public final MultiLevelListView listViewExperimentType;

  @NonNull
  public final NiceSpinner spinnerExperimentType;

  @NonNull
  public final TextView textViewExperimentType;

  @NonNull
  public final TextView textViewManualSamplingFillMsg;

  /**
   * Only bind calls this, after every lookup succeeded, so none of the fields can be null.
   */
  private ActivityMilabxExperimentSetupBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText editTextDistance, @NonNull EditText editTextManualSampleTitle,
      @NonNull EditText editTextManualSampleUnit, @NonNull ImageView imageViewInfo,
      @NonNull LinearLayout layoutExperimentType, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutInfo, @NonNull LinearLayout layoutManualUnit,
      @NonNull MultiLevelListView listViewExperimentType, @NonNull NiceSpinner spinnerExperimentType,
      @NonNull TextView textViewExperimentType, @NonNull TextView textViewManualSamplingFillMsg) {
    this.rootView = rootView;
    this.editTextDistance = editTextDistance;
    this.editTextManualSampleTitle = editTextManualSampleTitle;
    this.editTextManualSampleUnit = editTextManualSampleUnit;
    this.imageViewInfo = imageViewInfo;
    this.layoutExperimentType = layoutExperimentType;
    this.layoutHeader = layoutHeader;
    this.layoutInfo = layoutInfo;
    this.layoutManualUnit = layoutManualUnit;
    this.listViewExperimentType = listViewExperimentType;
    this.spinnerExperimentType = spinnerExperimentType;
    this.textViewExperimentType = textViewExperimentType;
    this.textViewManualSamplingFillMsg = textViewManualSamplingFillMsg;
  }

  /**
   * Gives back the same root instance that bind stored, with no lookup or copy.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching, so the layout root's own layout
   * parameters are not resolved against any container.
   */
  @NonNull
  public static ActivityMilabxExperimentSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxExperimentSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so it returns the layout's root itself, which bind
    // needs. The parent, when given, only shapes the layout parameters.
    View root = inflater.inflate(R.layout.activity_milabx_experiment_setup, parent, false);
    // A null parent combined with attachToParent true fails on addView, so callers must supply a
    // parent whenever they ask for attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxExperimentSetupBinding bind(@NonNull View rootView) {
    // Looks up every required child view; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      // id is updated before every lookup, so the value left in it at a break identifies the view
      // that was not found.
      id = R.id.editText_Distance;
      EditText editTextDistance = ViewBindings.findChildViewById(rootView, id);
      if (editTextDistance == null) {
        break missingId;
      }

      id = R.id.edit_text_manual_sample_title;
      EditText editTextManualSampleTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTextManualSampleTitle == null) {
        break missingId;
      }

      id = R.id.edit_text_manual_sample_unit;
      EditText editTextManualSampleUnit = ViewBindings.findChildViewById(rootView, id);
      if (editTextManualSampleUnit == null) {
        break missingId;
      }

      id = R.id.imageView_Info;
      ImageView imageViewInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewInfo == null) {
        break missingId;
      }

      id = R.id.layout_ExperimentType;
      LinearLayout layoutExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (layoutExperimentType == null) {
        break missingId;
      }

      id = R.id.layout_Header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layout_Info;
      LinearLayout layoutInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutInfo == null) {
        break missingId;
      }

      id = R.id.layout_manual_unit;
      LinearLayout layoutManualUnit = ViewBindings.findChildViewById(rootView, id);
      if (layoutManualUnit == null) {
        break missingId;
      }

      // The declared type of each local must match the view in the layout. findChildViewById
      // returns a generic result, and a mismatch surfaces as ClassCastException on assignment.
      id = R.id.listView_ExperimentType;
      MultiLevelListView listViewExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (listViewExperimentType == null) {
        break missingId;
      }

      id = R.id.spinner_ExperimentType;
      NiceSpinner spinnerExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerExperimentType == null) {
        break missingId;
      }

      id = R.id.textView_ExperimentType;
      TextView textViewExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (textViewExperimentType == null) {
        break missingId;
      }

      id = R.id.text_view_manual_sampling_fill_msg;
      TextView textViewManualSamplingFillMsg = ViewBindings.findChildViewById(rootView, id);
      if (textViewManualSamplingFillMsg == null) {
        break missingId;
      }

      // Runs only when no lookup broke out. A root that is not a RelativeLayout fails this cast
      // even though every child was found.
      return new ActivityMilabxExperimentSetupBinding((RelativeLayout) rootView, editTextDistance,
          editTextManualSampleTitle, editTextManualSampleUnit, imageViewInfo,
          layoutExperimentType, layoutHeader, layoutInfo, layoutManualUnit,
          listViewExperimentType, spinnerExperimentType, textViewExperimentType,
          textViewManualSamplingFillMsg);
    }
    // Converts the id captured at the break into its resource name, so the message shows a
    // readable name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // If, say, both layout_Header and imageView_Info were missing, the message reports
    // imageView_Info, since it is looked up earlier and the block stops there.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
