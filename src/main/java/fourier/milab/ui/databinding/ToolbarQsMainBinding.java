/*
 * Wraps an inflated toolbar_qs_main tree, whose root must be a Toolbar, in one object holding
 * typed references to fifteen required child views plus the root. Either inflate method builds the
 * tree and hands it to bind. bind looks up each required id in a fixed order and builds the
 * binding only when every lookup succeeds. Otherwise it throws, naming the first id it could not
 * find. Every field is final and set once by the private constructor, so a binding keeps pointing
 * at the same views for its whole life.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

/**
 * ViewBinding for R.layout.toolbar_qs_main views.
 */
public final class ToolbarQsMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind passes the same object that it stores in
   * toolbarQsMain.
   */
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ImageButton buttonCalculateManualSample;

  @NonNull
  public final ImageButton buttonDeleteManualSample;

  @NonNull
  public final EditText editTextManualSamplingXaxisValue;

  @NonNull
  public final ImageButton imageButtonConnectionsBatteryStatus;

  @NonNull
  public final ImageButton imageButtonExperimentRun;

  @NonNull
  public final ImageButton imageButtonPrediction;

  @NonNull
  public final LinearLayout layoutConnectionName;

  @NonNull
  public final LinearLayout layoutConnectionsStatus;

  @NonNull
  public final RelativeLayout layoutExperimentRun;

  @NonNull
  public final LinearLayout linearLayoutManualSamplingEdit;

  @NonNull
  public final Switch rawSwitch;

  @NonNull
  public final TextView textViewConnectionName;

  @NonNull
  public final TextView textViewExperimentDuration;

  @NonNull
  public final TextView textViewExperimentSettingsInfo;

  @NonNull
  public final TextView textViewSensors;

  /**
   * Not a child lookup: bind assigns the root itself, cast to Toolbar, so this field and rootView
   * always refer to one object.
   */
  @NonNull
  public final Toolbar toolbarQsMain;

  /**
   * Private, so instances come only from bind, which has already found every view argument
   * non-null; the constructor stores references and does no lookups of its own.
   */
  private ToolbarQsMainBinding(@NonNull Toolbar rootView,
      @NonNull ImageButton buttonCalculateManualSample,
      @NonNull ImageButton buttonDeleteManualSample,
      @NonNull EditText editTextManualSamplingXaxisValue,
      @NonNull ImageButton imageButtonConnectionsBatteryStatus,
      @NonNull ImageButton imageButtonExperimentRun, @NonNull ImageButton imageButtonPrediction,
      @NonNull LinearLayout layoutConnectionName, @NonNull LinearLayout layoutConnectionsStatus,
      @NonNull RelativeLayout layoutExperimentRun,
      @NonNull LinearLayout linearLayoutManualSamplingEdit, @NonNull Switch rawSwitch,
      @NonNull TextView textViewConnectionName, @NonNull TextView textViewExperimentDuration,
      @NonNull TextView textViewExperimentSettingsInfo, @NonNull TextView textViewSensors,
      @NonNull Toolbar toolbarQsMain) {
    this.rootView = rootView;
    this.buttonCalculateManualSample = buttonCalculateManualSample;
    this.buttonDeleteManualSample = buttonDeleteManualSample;
    this.editTextManualSamplingXaxisValue = editTextManualSamplingXaxisValue;
    this.imageButtonConnectionsBatteryStatus = imageButtonConnectionsBatteryStatus;
    this.imageButtonExperimentRun = imageButtonExperimentRun;
    this.imageButtonPrediction = imageButtonPrediction;
    this.layoutConnectionName = layoutConnectionName;
    this.layoutConnectionsStatus = layoutConnectionsStatus;
    this.layoutExperimentRun = layoutExperimentRun;
    this.linearLayoutManualSamplingEdit = linearLayoutManualSamplingEdit;
    this.rawSwitch = rawSwitch;
    this.textViewConnectionName = textViewConnectionName;
    this.textViewExperimentDuration = textViewExperimentDuration;
    this.textViewExperimentSettingsInfo = textViewExperimentSettingsInfo;
    this.textViewSensors = textViewSensors;
    this.toolbarQsMain = toolbarQsMain;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    // The declared Toolbar return type narrows ViewBinding's View, so callers can use Toolbar
    // methods on the root without casting.
    return rootView;
  }

  @NonNull
  public static ToolbarQsMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere; the caller has to add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarQsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attaching with false lets the inflater build layout params for the root
    // from parent, but leaves attachment to the step below.
    View root = inflater.inflate(R.layout.toolbar_qs_main, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required child is absent the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Binds a tree that is already inflated; rootView must be a Toolbar with every id checked below
   * somewhere under it, or the call throws.
   */
  @NonNull
  public static ToolbarQsMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores its id before searching, so a break leaves id holding exactly the missing
    // one. Lookups run in field order: if raw_switch and textView_Sensors were both absent, the
    // message would name raw_switch.
    missingId: {
      id = R.id.button_calculate_manualSample;
      // findChildViewById searches the views under rootView. The result is cast to the declared
      // type at assignment, so a view with this id but a different class fails with
      // ClassCastException rather than reaching the null check.
      ImageButton buttonCalculateManualSample = ViewBindings.findChildViewById(rootView, id);
      if (buttonCalculateManualSample == null) {
        break missingId;
      }

      id = R.id.button_delete_manualSample;
      ImageButton buttonDeleteManualSample = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteManualSample == null) {
        break missingId;
      }

      id = R.id.editText_manualSampling_xaxisValue;
      EditText editTextManualSamplingXaxisValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextManualSamplingXaxisValue == null) {
        break missingId;
      }

      id = R.id.imageButton_ConnectionsBatteryStatus;
      ImageButton imageButtonConnectionsBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonConnectionsBatteryStatus == null) {
        break missingId;
      }

      id = R.id.imageButton_ExperimentRun;
      ImageButton imageButtonExperimentRun = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonExperimentRun == null) {
        break missingId;
      }

      id = R.id.imageButton_Prediction;
      ImageButton imageButtonPrediction = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonPrediction == null) {
        break missingId;
      }

      id = R.id.layout_connectionName;
      LinearLayout layoutConnectionName = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectionName == null) {
        break missingId;
      }

      id = R.id.layout_ConnectionsStatus;
      LinearLayout layoutConnectionsStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectionsStatus == null) {
        break missingId;
      }

      id = R.id.layout_ExperimentRun;
      RelativeLayout layoutExperimentRun = ViewBindings.findChildViewById(rootView, id);
      if (layoutExperimentRun == null) {
        break missingId;
      }

      id = R.id.linearLayout_manualSamplingEdit;
      LinearLayout linearLayoutManualSamplingEdit = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutManualSamplingEdit == null) {
        break missingId;
      }

      id = R.id.raw_switch;
      Switch rawSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rawSwitch == null) {
        break missingId;
      }

      id = R.id.textView_ConnectionName;
      TextView textViewConnectionName = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectionName == null) {
        break missingId;
      }

      id = R.id.textView_ExperimentDuration;
      TextView textViewExperimentDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewExperimentDuration == null) {
        break missingId;
      }

      id = R.id.textView_ExperimentSettingsInfo;
      TextView textViewExperimentSettingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (textViewExperimentSettingsInfo == null) {
        break missingId;
      }

      id = R.id.textView_Sensors;
      TextView textViewSensors = ViewBindings.findChildViewById(rootView, id);
      if (textViewSensors == null) {
        break missingId;
      }

      // Reached only after all fifteen children are found; the cast throws ClassCastException if
      // rootView is not a Toolbar.
      Toolbar toolbarQsMain = (Toolbar) rootView;

      return new ToolbarQsMainBinding((Toolbar) rootView, buttonCalculateManualSample,
          buttonDeleteManualSample, editTextManualSamplingXaxisValue,
          imageButtonConnectionsBatteryStatus, imageButtonExperimentRun, imageButtonPrediction,
          layoutConnectionName, layoutConnectionsStatus, layoutExperimentRun,
          linearLayoutManualSamplingEdit, rawSwitch, textViewConnectionName,
          textViewExperimentDuration, textViewExperimentSettingsInfo, textViewSensors,
          toolbarQsMain);
    }
    // Reached only through a break. getResourceName turns the int id into its full
    // package:type/entry name, so the message identifies the view by its layout id; an id with no
    // resource name throws Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
