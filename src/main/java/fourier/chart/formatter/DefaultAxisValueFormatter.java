package fourier.chart.formatter;

import fourier.chart.components.AxisBase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shows a value with as many decimals as the axis's label step needs.
 */
public class DefaultAxisValueFormatter implements IAxisValueFormatter {

    private DecimalFormat mFormat;
    private int mDecimals = -1;

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Without an axis, one decimal is shown.
        int decimals = axis == null ? 1 : axis.getDecimals();
        // The format is rebuilt only when the decimals change. Two decimals give the pattern
        // ###,###,###,##0.00.
        if (mFormat == null || decimals != mDecimals) {
            StringBuilder pattern = new StringBuilder("###,###,###,##0");
            if (decimals > 0) {
                pattern.append('.');
                for (int i = 0; i < decimals; i++)
                    pattern.append('0');
            }
            // The grouping and decimal signs follow the default locale at the time the format is
            // built.
            mFormat = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.getDefault()));
            mDecimals = decimals;
        }
        // -0 would otherwise be shown with its sign.
        if (value == 0f)
            value = 0f;
        // Rounds to the pattern's decimals, so 1.256 with two decimals shows as 1.26.
        return mFormat.format(value);
    }
}
