/*
 * Binds the toolbar_weather_station_main layout, whose root must be a RelativeLayout, holding
 * typed references to seven required child views plus the root. inflate builds the tree and passes
 * it to bind. bind looks up each id in field order and constructs the binding only when all seven
 * are present; otherwise it throws, naming the first absent id. References are final and set once,
 * so a binding never changes which views it exposes.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

/**
 * ViewBinding for R.layout.toolbar_weather_station_main views.
 */
public final class ToolbarWeatherStationMainBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot and the same object bind stores in
   * toolbarWeatherStationMain.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageButtonConnectionsBatteryStatus;

  @NonNull
  public final ImageButton imageButtonExperimentRun;

  @NonNull
  public final LinearLayout layoutConnectionName;

  @NonNull
  public final LinearLayout layoutConnectionsStatus;

  @NonNull
  public final TextView textViewConnectionName;

  @NonNull
  public final TextView textViewExperimentSettingsInfo;

  /**
   * Typed as ProgressBar, so in bind a view with this id but another class fails with
   * ClassCastException at the assignment.
   */
  @NonNull
  public final ProgressBar timeoutNotifier;

  /**
   * Not a child lookup: bind sets it to the root cast to RelativeLayout, so it always equals
   * rootView.
   */
  @NonNull
  public final RelativeLayout toolbarWeatherStationMain;

  /**
   * Private, so only bind creates instances, and only after every view argument has been found
   * non-null.
   */
  private ToolbarWeatherStationMainBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton imageButtonConnectionsBatteryStatus,
      @NonNull ImageButton imageButtonExperimentRun, @NonNull LinearLayout layoutConnectionName,
      @NonNull LinearLayout layoutConnectionsStatus, @NonNull TextView textViewConnectionName,
      @NonNull TextView textViewExperimentSettingsInfo, @NonNull ProgressBar timeoutNotifier,
      @NonNull RelativeLayout toolbarWeatherStationMain) {
    this.rootView = rootView;
    this.imageButtonConnectionsBatteryStatus = imageButtonConnectionsBatteryStatus;
    this.imageButtonExperimentRun = imageButtonExperimentRun;
    this.layoutConnectionName = layoutConnectionName;
    this.layoutConnectionsStatus = layoutConnectionsStatus;
    this.textViewConnectionName = textViewConnectionName;
    this.textViewExperimentSettingsInfo = textViewExperimentSettingsInfo;
    this.timeoutNotifier = timeoutNotifier;
    this.toolbarWeatherStationMain = toolbarWeatherStationMain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Narrows the return type to RelativeLayout, so callers can use layout methods on the root
    // without a cast.
    return rootView;
  }

  @NonNull
  public static ToolbarWeatherStationMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is left unattached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarWeatherStationMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attachment is done separately below, before bind runs.
    View root = inflater.inflate(R.layout.toolbar_weather_station_main, parent, false);
    // parent must be non-null when this is true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout with all seven ids below somewhere under it.
   */
  @NonNull
  public static ToolbarWeatherStationMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is assigned before each lookup, so after a break it holds the view that was missing. With
    // both textView_ConnectionName and timeoutNotifier absent, textView_ConnectionName is
    // reported, because it is checked earlier.
    missingId: {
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

      id = R.id.textView_ConnectionName;
      TextView textViewConnectionName = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectionName == null) {
        break missingId;
      }

      id = R.id.textView_ExperimentSettingsInfo;
      TextView textViewExperimentSettingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (textViewExperimentSettingsInfo == null) {
        break missingId;
      }

      id = R.id.timeoutNotifier;
      ProgressBar timeoutNotifier = ViewBindings.findChildViewById(rootView, id);
      if (timeoutNotifier == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; throws ClassCastException if the root is not
      // a RelativeLayout.
      RelativeLayout toolbarWeatherStationMain = (RelativeLayout) rootView;

      return new ToolbarWeatherStationMainBinding((RelativeLayout) rootView,
          imageButtonConnectionsBatteryStatus, imageButtonExperimentRun, layoutConnectionName,
          layoutConnectionsStatus, textViewConnectionName, textViewExperimentSettingsInfo,
          timeoutNotifier, toolbarWeatherStationMain);
    }
    // getResourceName maps the missing id to its package:type/entry name for the message, or
    // throws Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
