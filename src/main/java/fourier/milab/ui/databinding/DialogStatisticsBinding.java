/*
 * Binds the dialog_statistics layout and exposes its views as public final fields. Nine statistics
 * (area, average, maximum, median, minimum, rate, samples, standard deviation and sum) each get a
 * title TextView, a value TextView and a LinearLayout. Alongside them are two LinearLayouts named
 * first_half and second_half, a statistics_title TextView, and the root RelativeLayout, which
 * appears both as getRoot and as the statistics field. The inflate overloads feed bind, which
 * resolves every id in field order and throws on the first one missing, so no field of a returned
 * instance is null.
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

import fourier.milab.ui.R;

public final class DialogStatisticsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Title and value views come in pairs named after the statistic, as here with area_title and
   * area_value. Both halves of every pair are required, so a layout that drops a value view but
   * keeps its title still makes bind throw.
   */
  @NonNull
  public final TextView areaTitle;

  @NonNull
  public final TextView areaValue;

  @NonNull
  public final TextView averageTitle;

  @NonNull
  public final TextView averageValue;

  /**
   * firstHalf and secondHalf are looked up by id like any other child. Nothing in this class ties
   * a statistic's views to either half.
   */
  @NonNull
  public final LinearLayout firstHalf;

  /**
   * There is one ll_ LinearLayout per statistic, all nine required. Removing ll_rate from the
   * layout makes bind fail even if rate_title and rate_value are still present.
   */
  @NonNull
  public final LinearLayout llArea;

  @NonNull
  public final LinearLayout llAverage;

  @NonNull
  public final LinearLayout llMaximum;

  @NonNull
  public final LinearLayout llMedian;

  @NonNull
  public final LinearLayout llMinimum;

  @NonNull
  public final LinearLayout llRate;

  @NonNull
  public final LinearLayout llSamples;

  @NonNull
  public final LinearLayout llStandardDeviation;

  @NonNull
  public final LinearLayout llSum;

  @NonNull
  public final TextView maximumTitle;

  @NonNull
  public final TextView maximumValue;

  @NonNull
  public final TextView medianTitle;

  @NonNull
  public final TextView medianValue;

  @NonNull
  public final TextView minimumTitle;

  @NonNull
  public final TextView minimumValue;

  @NonNull
  public final TextView rateTitle;

  @NonNull
  public final TextView rateValue;

  @NonNull
  public final TextView samplesTitle;

  @NonNull
  public final TextView samplesValue;

  @NonNull
  public final LinearLayout secondHalf;

  @NonNull
  public final TextView standardDeviationTitle;

  @NonNull
  public final TextView standardDeviationValue;

  /**
   * Not found by id: bind assigns the root view itself here, so this field and getRoot return the
   * same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout statistics;

  /**
   * Distinct from the statistics field above; this is a child TextView looked up under
   * statistics_title.
   */
  @NonNull
  public final TextView statisticsTitle;

  @NonNull
  public final TextView sumTitle;

  @NonNull
  public final TextView sumValue;

  /**
   * Private and called only from bind, which passes the root twice, as rootView and as statistics.
   * The argument order must match the field order used there, because adjacent parameters share
   * types and a swap would still compile.
   */
  private DialogStatisticsBinding(@NonNull RelativeLayout rootView, @NonNull TextView areaTitle,
      @NonNull TextView areaValue, @NonNull TextView averageTitle, @NonNull TextView averageValue,
      @NonNull LinearLayout firstHalf, @NonNull LinearLayout llArea, @NonNull LinearLayout llAverage,
      @NonNull LinearLayout llMaximum, @NonNull LinearLayout llMedian,
      @NonNull LinearLayout llMinimum, @NonNull LinearLayout llRate, @NonNull LinearLayout llSamples,
      @NonNull LinearLayout llStandardDeviation, @NonNull LinearLayout llSum,
      @NonNull TextView maximumTitle, @NonNull TextView maximumValue,
      @NonNull TextView medianTitle, @NonNull TextView medianValue, @NonNull TextView minimumTitle,
      @NonNull TextView minimumValue, @NonNull TextView rateTitle, @NonNull TextView rateValue,
      @NonNull TextView samplesTitle, @NonNull TextView samplesValue,
      @NonNull LinearLayout secondHalf, @NonNull TextView standardDeviationTitle,
      @NonNull TextView standardDeviationValue, @NonNull RelativeLayout statistics,
      @NonNull TextView statisticsTitle, @NonNull TextView sumTitle, @NonNull TextView sumValue) {
    this.rootView = rootView;
    this.areaTitle = areaTitle;
    this.areaValue = areaValue;
    this.averageTitle = averageTitle;
    this.averageValue = averageValue;
    this.firstHalf = firstHalf;
    this.llArea = llArea;
    this.llAverage = llAverage;
    this.llMaximum = llMaximum;
    this.llMedian = llMedian;
    this.llMinimum = llMinimum;
    this.llRate = llRate;
    this.llSamples = llSamples;
    this.llStandardDeviation = llStandardDeviation;
    this.llSum = llSum;
    this.maximumTitle = maximumTitle;
    this.maximumValue = maximumValue;
    this.medianTitle = medianTitle;
    this.medianValue = medianValue;
    this.minimumTitle = minimumTitle;
    this.minimumValue = minimumValue;
    this.rateTitle = rateTitle;
    this.rateValue = rateValue;
    this.samplesTitle = samplesTitle;
    this.samplesValue = samplesValue;
    this.secondHalf = secondHalf;
    this.standardDeviationTitle = standardDeviationTitle;
    this.standardDeviationValue = standardDeviationValue;
    this.statistics = statistics;
    this.statisticsTitle = statisticsTitle;
    this.sumTitle = sumTitle;
    this.sumValue = sumValue;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: no parent is used for layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is refused here so the returned view is this layout's RelativeLayout root and not
    // the parent. The manual addView that follows needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_statistics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStatisticsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The block holds thirty lookups and one cast. The first lookup that returns null breaks out
    // with id pointing at it, and all later lookups are skipped.
    missingId: {
      // The order of the checks decides what is reported when several views are missing. If both
      // median_value and sum_title are absent, the error names median_value, because it is checked
      // earlier.
      id = R.id.area_title;
      TextView areaTitle = ViewBindings.findChildViewById(rootView, id);
      if (areaTitle == null) {
        break missingId;
      }

      id = R.id.area_value;
      TextView areaValue = ViewBindings.findChildViewById(rootView, id);
      if (areaValue == null) {
        break missingId;
      }

      id = R.id.average_title;
      TextView averageTitle = ViewBindings.findChildViewById(rootView, id);
      if (averageTitle == null) {
        break missingId;
      }

      id = R.id.average_value;
      TextView averageValue = ViewBindings.findChildViewById(rootView, id);
      if (averageValue == null) {
        break missingId;
      }

      // The two half containers sit in the sequence at their alphabetical field positions,
      // first_half before the ll_ group and second_half after samples_value.
      id = R.id.first_half;
      LinearLayout firstHalf = ViewBindings.findChildViewById(rootView, id);
      if (firstHalf == null) {
        break missingId;
      }

      id = R.id.ll_area;
      LinearLayout llArea = ViewBindings.findChildViewById(rootView, id);
      if (llArea == null) {
        break missingId;
      }

      id = R.id.ll_average;
      LinearLayout llAverage = ViewBindings.findChildViewById(rootView, id);
      if (llAverage == null) {
        break missingId;
      }

      id = R.id.ll_maximum;
      LinearLayout llMaximum = ViewBindings.findChildViewById(rootView, id);
      if (llMaximum == null) {
        break missingId;
      }

      id = R.id.ll_median;
      LinearLayout llMedian = ViewBindings.findChildViewById(rootView, id);
      if (llMedian == null) {
        break missingId;
      }

      id = R.id.ll_minimum;
      LinearLayout llMinimum = ViewBindings.findChildViewById(rootView, id);
      if (llMinimum == null) {
        break missingId;
      }

      id = R.id.ll_rate;
      LinearLayout llRate = ViewBindings.findChildViewById(rootView, id);
      if (llRate == null) {
        break missingId;
      }

      id = R.id.ll_samples;
      LinearLayout llSamples = ViewBindings.findChildViewById(rootView, id);
      if (llSamples == null) {
        break missingId;
      }

      id = R.id.ll_standard_deviation;
      LinearLayout llStandardDeviation = ViewBindings.findChildViewById(rootView, id);
      if (llStandardDeviation == null) {
        break missingId;
      }

      id = R.id.ll_sum;
      LinearLayout llSum = ViewBindings.findChildViewById(rootView, id);
      if (llSum == null) {
        break missingId;
      }

      id = R.id.maximum_title;
      TextView maximumTitle = ViewBindings.findChildViewById(rootView, id);
      if (maximumTitle == null) {
        break missingId;
      }

      id = R.id.maximum_value;
      TextView maximumValue = ViewBindings.findChildViewById(rootView, id);
      if (maximumValue == null) {
        break missingId;
      }

      id = R.id.median_title;
      TextView medianTitle = ViewBindings.findChildViewById(rootView, id);
      if (medianTitle == null) {
        break missingId;
      }

      id = R.id.median_value;
      TextView medianValue = ViewBindings.findChildViewById(rootView, id);
      if (medianValue == null) {
        break missingId;
      }

      id = R.id.minimum_title;
      TextView minimumTitle = ViewBindings.findChildViewById(rootView, id);
      if (minimumTitle == null) {
        break missingId;
      }

      id = R.id.minimum_value;
      TextView minimumValue = ViewBindings.findChildViewById(rootView, id);
      if (minimumValue == null) {
        break missingId;
      }

      id = R.id.rate_title;
      TextView rateTitle = ViewBindings.findChildViewById(rootView, id);
      if (rateTitle == null) {
        break missingId;
      }

      id = R.id.rate_value;
      TextView rateValue = ViewBindings.findChildViewById(rootView, id);
      if (rateValue == null) {
        break missingId;
      }

      id = R.id.samples_title;
      TextView samplesTitle = ViewBindings.findChildViewById(rootView, id);
      if (samplesTitle == null) {
        break missingId;
      }

      id = R.id.samples_value;
      TextView samplesValue = ViewBindings.findChildViewById(rootView, id);
      if (samplesValue == null) {
        break missingId;
      }

      id = R.id.second_half;
      LinearLayout secondHalf = ViewBindings.findChildViewById(rootView, id);
      if (secondHalf == null) {
        break missingId;
      }

      id = R.id.standard_deviation_title;
      TextView standardDeviationTitle = ViewBindings.findChildViewById(rootView, id);
      if (standardDeviationTitle == null) {
        break missingId;
      }

      id = R.id.standard_deviation_value;
      TextView standardDeviationValue = ViewBindings.findChildViewById(rootView, id);
      if (standardDeviationValue == null) {
        break missingId;
      }

      // The root is cast in the middle of the lookups. A root that is not a RelativeLayout
      // therefore throws ClassCastException here, before statistics_title, sum_title and sum_value
      // are checked. If statistics_title were also missing, the cast error would be the one seen.
      RelativeLayout statistics = (RelativeLayout) rootView;

      // This lookup and the two after it still run only if the cast above succeeded.
      id = R.id.statistics_title;
      TextView statisticsTitle = ViewBindings.findChildViewById(rootView, id);
      if (statisticsTitle == null) {
        break missingId;
      }

      id = R.id.sum_title;
      TextView sumTitle = ViewBindings.findChildViewById(rootView, id);
      if (sumTitle == null) {
        break missingId;
      }

      id = R.id.sum_value;
      TextView sumValue = ViewBindings.findChildViewById(rootView, id);
      if (sumValue == null) {
        break missingId;
      }

      // The root is cast a second time here. It cannot fail, because the same cast already
      // succeeded above.
      return new DialogStatisticsBinding((RelativeLayout) rootView, areaTitle, areaValue,
          averageTitle, averageValue, firstHalf, llArea, llAverage, llMaximum, llMedian, llMinimum,
          llRate, llSamples, llStandardDeviation, llSum, maximumTitle, maximumValue, medianTitle,
          medianValue, minimumTitle, minimumValue, rateTitle, rateValue, samplesTitle, samplesValue,
          secondHalf, standardDeviationTitle, standardDeviationValue, statistics, statisticsTitle,
          sumTitle, sumValue);
    }
    // getResourceName turns the integer id left by the break into a readable resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
