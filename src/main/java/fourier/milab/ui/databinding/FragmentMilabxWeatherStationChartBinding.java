/*
 * Binds the weather station chart layout, rooted in a RelativeLayout, to thirteen typed fields
 * built around a CombinedChart with left and right axis views, lists and settings controls.
 * inflate loads the layout and hands its root to bind. bind looks each id up in a fixed order and
 * either constructs the binding with all thirteen views or throws NullPointerException naming the
 * first id not found. Fields are final and non-null, so code using the binding needs no null
 * checks.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.chart.charts.CombinedChart;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.R;

public final class FragmentMilabxWeatherStationChartBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * If the layout puts a view of another class under this id, bind fails with ClassCastException
   * when it assigns the lookup result, not with a null.
   */
  @NonNull
  public final CombinedChart chart;

  @NonNull
  public final VerticalTextView chartLeftAxis;

  @NonNull
  public final LinearLayout chartLeftAxisSettings;

  @NonNull
  public final VerticalTextView chartRightAxis;

  @NonNull
  public final LinearLayout chartRightAxisSettings;

  @NonNull
  public final TextView chartXAxis;

  /**
   * Each side has a LinearLayout, a RelativeLayout and an ImageButton with similar settings names.
   * Their types differ, so those three can't be swapped unnoticed within one side.
   */
  @NonNull
  public final RelativeLayout layoutLeftAxisSettings;

  @NonNull
  public final RelativeLayout layoutRightAxisSettings;

  @NonNull
  public final SwipeMenuListView leftAxisListview;

  @NonNull
  public final ImageButton leftAxisSettings;

  @NonNull
  public final SwipeMenuListView rightAxisListview;

  @NonNull
  public final ImageButton rightAxisSettings;

  @NonNull
  public final TextView textViewNoData;

  /**
   * Left and right views share types: VerticalTextView, LinearLayout, RelativeLayout,
   * SwipeMenuListView and ImageButton. A swapped left and right argument therefore compiles, so
   * this order must match the call in bind exactly.
   */
  private FragmentMilabxWeatherStationChartBinding(@NonNull RelativeLayout rootView,
      @NonNull CombinedChart chart, @NonNull VerticalTextView chartLeftAxis,
      @NonNull LinearLayout chartLeftAxisSettings, @NonNull VerticalTextView chartRightAxis,
      @NonNull LinearLayout chartRightAxisSettings, @NonNull TextView chartXAxis,
      @NonNull RelativeLayout layoutLeftAxisSettings, @NonNull RelativeLayout layoutRightAxisSettings,
      @NonNull SwipeMenuListView leftAxisListview, @NonNull ImageButton leftAxisSettings,
      @NonNull SwipeMenuListView rightAxisListview, @NonNull ImageButton rightAxisSettings,
      @NonNull TextView textViewNoData) {
    this.rootView = rootView;
    this.chart = chart;
    this.chartLeftAxis = chartLeftAxis;
    this.chartLeftAxisSettings = chartLeftAxisSettings;
    this.chartRightAxis = chartRightAxis;
    this.chartRightAxisSettings = chartRightAxisSettings;
    this.chartXAxis = chartXAxis;
    this.layoutLeftAxisSettings = layoutLeftAxisSettings;
    this.layoutRightAxisSettings = layoutRightAxisSettings;
    this.leftAxisListview = leftAxisListview;
    this.leftAxisSettings = leftAxisSettings;
    this.rightAxisListview = rightAxisListview;
    this.rightAxisSettings = rightAxisSettings;
    this.textViewNoData = textViewNoData;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxWeatherStationChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxWeatherStationChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater and attaches by hand, so root remains the layout root that bind
    // casts. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_milabx_weather_station_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any RelativeLayout that holds all thirteen ids below it, not only one produced by
   * inflate.
   */
  @NonNull
  public static FragmentMilabxWeatherStationChartBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // A failed lookup breaks out of this block past the return, leaving id set to the id that
    // failed.
    missingId: {
      id = R.id.chart;
      CombinedChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.chart_left_axis;
      VerticalTextView chartLeftAxis = ViewBindings.findChildViewById(rootView, id);
      if (chartLeftAxis == null) {
        break missingId;
      }

      id = R.id.chart_left_axis_settings;
      LinearLayout chartLeftAxisSettings = ViewBindings.findChildViewById(rootView, id);
      if (chartLeftAxisSettings == null) {
        break missingId;
      }

      id = R.id.chart_right_axis;
      VerticalTextView chartRightAxis = ViewBindings.findChildViewById(rootView, id);
      if (chartRightAxis == null) {
        break missingId;
      }

      id = R.id.chart_right_axis_settings;
      LinearLayout chartRightAxisSettings = ViewBindings.findChildViewById(rootView, id);
      if (chartRightAxisSettings == null) {
        break missingId;
      }

      id = R.id.chart_x_axis;
      TextView chartXAxis = ViewBindings.findChildViewById(rootView, id);
      if (chartXAxis == null) {
        break missingId;
      }

      id = R.id.layout_left_axis_settings;
      RelativeLayout layoutLeftAxisSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutLeftAxisSettings == null) {
        break missingId;
      }

      id = R.id.layout_right_axis_settings;
      RelativeLayout layoutRightAxisSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutRightAxisSettings == null) {
        break missingId;
      }

      id = R.id.left_axis_listview;
      SwipeMenuListView leftAxisListview = ViewBindings.findChildViewById(rootView, id);
      if (leftAxisListview == null) {
        break missingId;
      }

      id = R.id.left_axis_settings;
      ImageButton leftAxisSettings = ViewBindings.findChildViewById(rootView, id);
      if (leftAxisSettings == null) {
        break missingId;
      }

      id = R.id.right_axis_listview;
      SwipeMenuListView rightAxisListview = ViewBindings.findChildViewById(rootView, id);
      if (rightAxisListview == null) {
        break missingId;
      }

      id = R.id.right_axis_settings;
      ImageButton rightAxisSettings = ViewBindings.findChildViewById(rootView, id);
      if (rightAxisSettings == null) {
        break missingId;
      }

      id = R.id.textView_NoData;
      TextView textViewNoData = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoData == null) {
        break missingId;
      }

      // Reached only when every lookup succeeds. The cast throws ClassCastException if the root is
      // not a RelativeLayout.
      return new FragmentMilabxWeatherStationChartBinding((RelativeLayout) rootView, chart,
          chartLeftAxis, chartLeftAxisSettings, chartRightAxis, chartRightAxisSettings, chartXAxis,
          layoutLeftAxisSettings, layoutRightAxisSettings, leftAxisListview, leftAxisSettings,
          rightAxisListview, rightAxisSettings, textViewNoData);
    }
    // For example, if chart is present but chart_left_axis is missing, the second lookup breaks
    // out and id is R.id.chart_left_axis. The message then ends with id/chart_left_axis, whatever
    // else is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
