/*
 * Wraps the weather_station_setup_layout: a RelativeLayout root with a sample-rate section (two
 * titles, an info text, and a NiceSpinner inside its own LinearLayout) and a button container with
 * ok and cancel text views. inflate builds the tree and hands it to bind. bind looks up eight
 * children in a fixed order and either returns the binding or throws with the resource name of the
 * first missing id. No child field aliases the root.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class WeatherStationSetupLayoutBinding implements ViewBinding {
  /**
   * The root is not a public field; callers reach it only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layoutButtons;

  @NonNull
  public final TextView layoutSampleRateInfo;

  /**
   * Filled from sample_rate_spinner. findChildViewById is generic, so the lookup's type is
   * inferred as NiceSpinner. A view with that id but of another class throws ClassCastException on
   * assignment; it does not come back as null.
   */
  @NonNull
  public final NiceSpinner sampleRateSpinner;

  @NonNull
  public final LinearLayout sampleRateSpinnerLayout;

  @NonNull
  public final TextView samplerateTitle;

  @NonNull
  public final TextView samplerateTitle2;

  @NonNull
  public final TextView weatherStationCancel;

  @NonNull
  public final TextView weatherStationOk;

  private WeatherStationSetupLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutButtons, @NonNull TextView layoutSampleRateInfo,
      @NonNull NiceSpinner sampleRateSpinner, @NonNull LinearLayout sampleRateSpinnerLayout,
      @NonNull TextView samplerateTitle, @NonNull TextView samplerateTitle2,
      @NonNull TextView weatherStationCancel, @NonNull TextView weatherStationOk) {
    this.rootView = rootView;
    this.layoutButtons = layoutButtons;
    this.layoutSampleRateInfo = layoutSampleRateInfo;
    this.sampleRateSpinner = sampleRateSpinner;
    this.sampleRateSpinnerLayout = sampleRateSpinnerLayout;
    this.samplerateTitle = samplerateTitle;
    this.samplerateTitle2 = samplerateTitle2;
    this.weatherStationCancel = weatherStationCancel;
    this.weatherStationOk = weatherStationOk;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeatherStationSetupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the returned root is detached and has no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeatherStationSetupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by the explicit addView,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.weather_station_setup_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherStationSetupLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so a break leaves id naming the first view not found.
    // The order runs layout_Buttons, info text, spinner, spinner layout, both titles, cancel, ok,
    // and later ids are never checked once one fails.
    missingId: {
      id = R.id.layout_Buttons;
      RelativeLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.layout_SampleRate_Info;
      TextView layoutSampleRateInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutSampleRateInfo == null) {
        break missingId;
      }

      id = R.id.sample_rate_spinner;
      NiceSpinner sampleRateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sampleRateSpinner == null) {
        break missingId;
      }

      id = R.id.sample_rate_spinner_layout;
      LinearLayout sampleRateSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (sampleRateSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.samplerate_title;
      TextView samplerateTitle = ViewBindings.findChildViewById(rootView, id);
      if (samplerateTitle == null) {
        break missingId;
      }

      id = R.id.samplerate_title2;
      TextView samplerateTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (samplerateTitle2 == null) {
        break missingId;
      }

      id = R.id.weather_station_cancel;
      TextView weatherStationCancel = ViewBindings.findChildViewById(rootView, id);
      if (weatherStationCancel == null) {
        break missingId;
      }

      id = R.id.weather_station_ok;
      TextView weatherStationOk = ViewBindings.findChildViewById(rootView, id);
      if (weatherStationOk == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups succeed; a root that is not a RelativeLayout
      // throws ClassCastException here.
      return new WeatherStationSetupLayoutBinding((RelativeLayout) rootView, layoutButtons,
          layoutSampleRateInfo, sampleRateSpinner, sampleRateSpinnerLayout, samplerateTitle,
          samplerateTitle2, weatherStationCancel, weatherStationOk);
    }
    // Reached only via break; getResourceName converts id into a readable resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
