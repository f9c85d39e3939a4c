package fourier.chart.formatter;

import fourier.chart.components.AxisBase;

/**
 * Turns an axis value into its label.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
