/*
 * Gives typed access to the chart layout, whose LinearLayout root holds a CombinedChart and the
 * views around it. The left and right sides are bound as mirror sets. Each side has a
 * VerticalTextView, a settings LinearLayout and RelativeLayout, an ImageButton, a
 * SwipeMenuListView, a ScrollView, a SegmentedGroup and three RadioButtons. Further TextViews,
 * ImageViews and LinearLayouts complete the set. inflate loads R.layout.fragment_chart and passes
 * the tree to bind, which resolves every child by id before the private constructor runs, so every
 * public field is non-null. If a child is missing, bind throws a NullPointerException naming its
 * id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.chart.charts.CombinedChart;
import fourier.libui.annotanionView.AnnotationView;
import fourier.libui.segment.SegmentedGroup;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.R;

public final class FragmentChartBinding implements ViewBinding {
  /**
   * Root LinearLayout returned by getRoot. bind receives it as a plain View and casts it only
   * after all children resolve.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Capitalised because its name comes from the id Left_tools_line. Its left-side siblings are
   * leftToolsLineWithDots and leftToolsScatter, and the right side uses rightToolsLine.
   */
  @NonNull
  public final RadioButton LeftToolsLine;

  /**
   * annotaion is the LinearLayout from R.id.annotaion. It is distinct from annotaionView, an
   * AnnotationView from R.id.annotaion_view; both spellings mirror their ids.
   */
  @NonNull
  public final LinearLayout annotaion;

  @NonNull
  public final AnnotationView annotaionView;

  /**
   * Left and right ScrollViews, from ids spelled char_ rather than chart_.
   */
  @NonNull
  public final ScrollView charLeftScrollview;

  @NonNull
  public final ScrollView charRightScrollview;

  /**
   * CombinedChart from the fourier.chart.charts package, looked up by R.id.chart. chartLayout and
   * combineChartLayout are separate RelativeLayouts from chart_layout and combineChart_layout.
   */
  @NonNull
  public final CombinedChart chart;

  @NonNull
  public final RelativeLayout chartLayout;

  /**
   * Both side axis views are VerticalTextViews from fourier.libui, while chartXAxis is a plain
   * TextView.
   */
  @NonNull
  public final VerticalTextView chartLeftAxis;

  /**
   * chartLeftAxisSettings is a LinearLayout, layoutLeftAxisSettings a RelativeLayout and
   * leftAxisSettings an ImageButton. The right side repeats the same three types.
   */
  @NonNull
  public final LinearLayout chartLeftAxisSettings;

  @NonNull
  public final VerticalTextView chartRightAxis;

  @NonNull
  public final LinearLayout chartRightAxisSettings;

  @NonNull
  public final TextView chartXAxis;

  @NonNull
  public final RelativeLayout combineChartLayout;

  /**
   * diastolicValue, mapValue, pulseValue and systolicValue are all plain TextViews, each bound
   * from its own id.
   */
  @NonNull
  public final TextView diastolicValue;

  @NonNull
  public final RelativeLayout layoutLeftAxisSettings;

  @NonNull
  public final RelativeLayout layoutRightAxisSettings;

  /**
   * SwipeMenuListView from fourier.libui.swipe; rightAxisListview is the same class on the right
   * side.
   */
  @NonNull
  public final SwipeMenuListView leftAxisListview;

  @NonNull
  public final ImageButton leftAxisSettings;

  @NonNull
  public final RadioButton leftToolsLineWithDots;

  @NonNull
  public final RadioButton leftToolsScatter;

  /**
   * manualGrabButton and shareToCompareBtn are ImageViews, not Button subclasses, despite their
   * names.
   */
  @NonNull
  public final ImageView manualGrabButton;

  /**
   * manualSamplingLayout, predictionMessage, shareToCompareLayout, titleLayout and valueLayout are
   * LinearLayouts. Code that works on them can use LinearLayout methods such as setOrientation
   * without a cast.
   */
  @NonNull
  public final LinearLayout manualSamplingLayout;

  @NonNull
  public final TextView mapValue;

  @NonNull
  public final LinearLayout predictionMessage;

  @NonNull
  public final TextView pulseValue;

  @NonNull
  public final SwipeMenuListView rightAxisListview;

  @NonNull
  public final ImageButton rightAxisSettings;

  @NonNull
  public final RadioButton rightToolsLine;

  @NonNull
  public final RadioButton rightToolsLineWithDots;

  @NonNull
  public final RadioButton rightToolsScatter;

  /**
   * SegmentedGroup from fourier.libui.segment, one for each side.
   */
  @NonNull
  public final SegmentedGroup segmentedLeft;

  @NonNull
  public final SegmentedGroup segmentedRight;

  @NonNull
  public final ImageView shareToCompareBtn;

  @NonNull
  public final LinearLayout shareToCompareLayout;

  @NonNull
  public final TextView systolicValue;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final LinearLayout valueLayout;

  /**
   * Private and called only from bind after every lookup has succeeded. Its argument order must
   * match the call in bind, because many adjacent parameters share a type and a swap would still
   * compile.
   */
  private FragmentChartBinding(@NonNull LinearLayout rootView, @NonNull RadioButton LeftToolsLine,
      @NonNull LinearLayout annotaion, @NonNull AnnotationView annotaionView,
      @NonNull ScrollView charLeftScrollview, @NonNull ScrollView charRightScrollview,
      @NonNull CombinedChart chart, @NonNull RelativeLayout chartLayout,
      @NonNull VerticalTextView chartLeftAxis, @NonNull LinearLayout chartLeftAxisSettings,
      @NonNull VerticalTextView chartRightAxis, @NonNull LinearLayout chartRightAxisSettings,
      @NonNull TextView chartXAxis, @NonNull RelativeLayout combineChartLayout,
      @NonNull TextView diastolicValue, @NonNull RelativeLayout layoutLeftAxisSettings,
      @NonNull RelativeLayout layoutRightAxisSettings, @NonNull SwipeMenuListView leftAxisListview,
      @NonNull ImageButton leftAxisSettings, @NonNull RadioButton leftToolsLineWithDots,
      @NonNull RadioButton leftToolsScatter, @NonNull ImageView manualGrabButton,
      @NonNull LinearLayout manualSamplingLayout, @NonNull TextView mapValue,
      @NonNull LinearLayout predictionMessage, @NonNull TextView pulseValue,
      @NonNull SwipeMenuListView rightAxisListview, @NonNull ImageButton rightAxisSettings,
      @NonNull RadioButton rightToolsLine, @NonNull RadioButton rightToolsLineWithDots,
      @NonNull RadioButton rightToolsScatter, @NonNull SegmentedGroup segmentedLeft,
      @NonNull SegmentedGroup segmentedRight, @NonNull ImageView shareToCompareBtn,
      @NonNull LinearLayout shareToCompareLayout, @NonNull TextView systolicValue,
      @NonNull LinearLayout titleLayout, @NonNull LinearLayout valueLayout) {
    // Fields are final and assigned once here. The binding therefore keeps referring to the views
    // found at bind time, even if those views are later removed from the tree.
    this.rootView = rootView;
    this.LeftToolsLine = LeftToolsLine;
    this.annotaion = annotaion;
    this.annotaionView = annotaionView;
    this.charLeftScrollview = charLeftScrollview;
    this.charRightScrollview = charRightScrollview;
    this.chart = chart;
    this.chartLayout = chartLayout;
    this.chartLeftAxis = chartLeftAxis;
    this.chartLeftAxisSettings = chartLeftAxisSettings;
    this.chartRightAxis = chartRightAxis;
    this.chartRightAxisSettings = chartRightAxisSettings;
    this.chartXAxis = chartXAxis;
    this.combineChartLayout = combineChartLayout;
    this.diastolicValue = diastolicValue;
    this.layoutLeftAxisSettings = layoutLeftAxisSettings;
    this.layoutRightAxisSettings = layoutRightAxisSettings;
    this.leftAxisListview = leftAxisListview;
    this.leftAxisSettings = leftAxisSettings;
    this.leftToolsLineWithDots = leftToolsLineWithDots;
    this.leftToolsScatter = leftToolsScatter;
    this.manualGrabButton = manualGrabButton;
    this.manualSamplingLayout = manualSamplingLayout;
    this.mapValue = mapValue;
    this.predictionMessage = predictionMessage;
    this.pulseValue = pulseValue;
    this.rightAxisListview = rightAxisListview;
    this.rightAxisSettings = rightAxisSettings;
    this.rightToolsLine = rightToolsLine;
    this.rightToolsLineWithDots = rightToolsLineWithDots;
    this.rightToolsScatter = rightToolsScatter;
    this.segmentedLeft = segmentedLeft;
    this.segmentedRight = segmentedRight;
    this.shareToCompareBtn = shareToCompareBtn;
    this.shareToCompareLayout = shareToCompareLayout;
    this.systolicValue = systolicValue;
    this.titleLayout = titleLayout;
    this.valueLayout = valueLayout;
  }

  /**
   * Returns the narrowed type LinearLayout, so callers need no cast to use LinearLayout methods on
   * the root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChartBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, because an attaching inflate returns the parent
    // instead of the new root that bind needs.
    View root = inflater.inflate(R.layout.fragment_chart, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Usable without inflate, on any tree that has these ids and types. It only stores references
   * and adds no listeners or other state.
   */
  @NonNull
  public static FragmentChartBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Checks follow the ASCII order of the id names, which is why Left_tools_line, with its
      // capital L, comes before annotaion. When several views are missing, the first in this order
      // is the one reported.
      id = R.id.Left_tools_line;
      // findChildViewById is generic, so the assignment to a RadioButton local casts the result. A
      // view of another class under this id throws ClassCastException instead of reaching the null
      // check.
      RadioButton LeftToolsLine = ViewBindings.findChildViewById(rootView, id);
      if (LeftToolsLine == null) {
        break missingId;
      }

      id = R.id.annotaion;
      LinearLayout annotaion = ViewBindings.findChildViewById(rootView, id);
      if (annotaion == null) {
        break missingId;
      }

      id = R.id.annotaion_view;
      AnnotationView annotaionView = ViewBindings.findChildViewById(rootView, id);
      if (annotaionView == null) {
        break missingId;
      }

      id = R.id.char_left_scrollview;
      ScrollView charLeftScrollview = ViewBindings.findChildViewById(rootView, id);
      if (charLeftScrollview == null) {
        break missingId;
      }

      id = R.id.char_right_scrollview;
      ScrollView charRightScrollview = ViewBindings.findChildViewById(rootView, id);
      if (charRightScrollview == null) {
        break missingId;
      }

      id = R.id.chart;
      // The lookup searches the whole subtree below rootView, so the chart is found however deeply
      // it is nested in the layout.
      CombinedChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.chart_layout;
      RelativeLayout chartLayout = ViewBindings.findChildViewById(rootView, id);
      if (chartLayout == null) {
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

      id = R.id.combineChart_layout;
      RelativeLayout combineChartLayout = ViewBindings.findChildViewById(rootView, id);
      if (combineChartLayout == null) {
        break missingId;
      }

      id = R.id.diastolic_value;
      TextView diastolicValue = ViewBindings.findChildViewById(rootView, id);
      if (diastolicValue == null) {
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

      id = R.id.left_tools_line_with_dots;
      RadioButton leftToolsLineWithDots = ViewBindings.findChildViewById(rootView, id);
      if (leftToolsLineWithDots == null) {
        break missingId;
      }

      id = R.id.left_tools_scatter;
      RadioButton leftToolsScatter = ViewBindings.findChildViewById(rootView, id);
      if (leftToolsScatter == null) {
        break missingId;
      }

      id = R.id.manual_grab_button;
      ImageView manualGrabButton = ViewBindings.findChildViewById(rootView, id);
      if (manualGrabButton == null) {
        break missingId;
      }

      id = R.id.manual_sampling_layout;
      LinearLayout manualSamplingLayout = ViewBindings.findChildViewById(rootView, id);
      if (manualSamplingLayout == null) {
        break missingId;
      }

      id = R.id.map_value;
      TextView mapValue = ViewBindings.findChildViewById(rootView, id);
      if (mapValue == null) {
        break missingId;
      }

      id = R.id.prediction_message;
      LinearLayout predictionMessage = ViewBindings.findChildViewById(rootView, id);
      if (predictionMessage == null) {
        break missingId;
      }

      id = R.id.pulse_value;
      TextView pulseValue = ViewBindings.findChildViewById(rootView, id);
      if (pulseValue == null) {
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

      id = R.id.right_tools_line;
      RadioButton rightToolsLine = ViewBindings.findChildViewById(rootView, id);
      if (rightToolsLine == null) {
        break missingId;
      }

      id = R.id.right_tools_line_with_dots;
      RadioButton rightToolsLineWithDots = ViewBindings.findChildViewById(rootView, id);
      if (rightToolsLineWithDots == null) {
        break missingId;
      }

      id = R.id.right_tools_scatter;
      RadioButton rightToolsScatter = ViewBindings.findChildViewById(rootView, id);
      if (rightToolsScatter == null) {
        break missingId;
      }

      // segmentedLeft comes after right_tools_scatter because the ids are compared character by
      // character and s follows r.
      id = R.id.segmentedLeft;
      SegmentedGroup segmentedLeft = ViewBindings.findChildViewById(rootView, id);
      if (segmentedLeft == null) {
        break missingId;
      }

      id = R.id.segmentedRight;
      SegmentedGroup segmentedRight = ViewBindings.findChildViewById(rootView, id);
      if (segmentedRight == null) {
        break missingId;
      }

      id = R.id.share_to_compare_btn;
      ImageView shareToCompareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareToCompareBtn == null) {
        break missingId;
      }

      id = R.id.share_to_compare_layout;
      LinearLayout shareToCompareLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareToCompareLayout == null) {
        break missingId;
      }

      id = R.id.systolic_value;
      TextView systolicValue = ViewBindings.findChildViewById(rootView, id);
      if (systolicValue == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.value_layout;
      LinearLayout valueLayout = ViewBindings.findChildViewById(rootView, id);
      if (valueLayout == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so each argument is non-null. The cast of the
      // root to LinearLayout is the last check that can fail.
      return new FragmentChartBinding((LinearLayout) rootView, LeftToolsLine, annotaion, annotaionView,
          charLeftScrollview, charRightScrollview, chart, chartLayout, chartLeftAxis,
          chartLeftAxisSettings, chartRightAxis, chartRightAxisSettings, chartXAxis,
          combineChartLayout, diastolicValue, layoutLeftAxisSettings, layoutRightAxisSettings,
          leftAxisListview, leftAxisSettings, leftToolsLineWithDots, leftToolsScatter,
          manualGrabButton, manualSamplingLayout, mapValue, predictionMessage, pulseValue,
          rightAxisListview, rightAxisSettings, rightToolsLine, rightToolsLineWithDots,
          rightToolsScatter, segmentedLeft, segmentedRight, shareToCompareBtn, shareToCompareLayout,
          systolicValue, titleLayout, valueLayout);
    }
    // id still holds the failed lookup's id, and getResourceName gives its package:type/entry
    // form. For example, the name ends in id/chart if the chart is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
