package fourier.chart.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import fourier.chart.formatter.DefaultAxisValueFormatter;
import fourier.chart.formatter.IAxisValueFormatter;
import fourier.chart.utils.Utils;

/**
 * An axis: its range, its labels and how its grid and line are drawn.
 *
 * A minimum or maximum set by the caller takes effect at once and stays until it is reset; the
 * other end is taken from the data in calculate.
 */
public abstract class AxisBase extends ComponentBase {

    protected IAxisValueFormatter mAxisValueFormatter;

    private int mGridColor = Color.GRAY;
    private float mGridLineWidth = 1f;
    private int mAxisLineColor = Color.GRAY;
    private float mAxisLineWidth = 1f;
    protected DashPathEffect mGridDashPathEffect = null;

    /**
     * Label values, as computed by the axis renderer for the visible range.
     */
    public float[] mEntries = new float[]{};
    /**
     * Can be smaller than mEntries.length, so index checks use both.
     */
    public int mEntryCount;
    public int mDecimals;

    private int mLabelCount = 6;

    protected float mGranularity = 1.0f;
    protected boolean mGranularityEnabled = false;

    /**
     * Whether exactly the label count is drawn, evenly spread over the visible range.
     */
    protected boolean mForceLabels = false;

    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;

    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;

    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;
    public float mAxisRange = 0f;

    private String mAxisName = "";

    /**
     * Sets the same defaults as ComponentBase, converting the offsets from dp.
     */
    public AxisBase() {
        mTextSize = 10f;
        mXOffset = Utils.convertDpToPixel(5f);
        mYOffset = Utils.convertDpToPixel(5f);
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /**
     * Grid line width in dp, limited to 0.2 - 10.
     */
    public void setGridLineWidth(float width) {
        // For example, 0.1 gives 0.2 and 12 gives 10.
        mGridLineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public void setGridDashedLine(DashPathEffect effect) {
        mGridDashPathEffect = effect;
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    /**
     * Number of labels aimed at (2 - 25).
     */
    public void setLabelCount(int count) {
        // For example, 1 gives 2 and 30 gives 25.
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setForceLabelsEnabled(boolean force) {
        mForceLabels = force;
    }

    public boolean isForceLabelsEnabled() {
        return mForceLabels;
    }

    /**
     * Smallest step between labels, used when granularity is enabled.
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        // Setting a granularity also turns it on.
        mGranularityEnabled = true;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        // A default formatter is made on first use, so this never returns null.
        if (mAxisValueFormatter == null)
            mAxisValueFormatter = new DefaultAxisValueFormatter();
        return mAxisValueFormatter;
    }

    public int getDecimals() {
        return mDecimals;
    }

    /**
     * The label of entry index; empty for an index out of range.
     */
    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntryCount || index >= mEntries.length)
            return "";
        String label = getValueFormatter().getFormattedValue(mEntries[index], this);
        // A null from the formatter becomes empty, so getLongestLabel can take its length.
        return label == null ? "" : label;
    }

    /**
     * The longest label, used to size the space for the labels.
     */
    public String getLongestLabel() {
        String longest = "";
        for (int i = 0; i < mEntryCount; i++) {
            String text = getFormattedLabel(i);
            if (text.length() > longest.length())
                longest = text;
        }
        return longest;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        // Uses the other end as it stands now. calculate recomputes the range on the next pass.
        mAxisRange = Math.abs(mAxisMaximum - min);
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - mAxisMinimum);
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * Sets the range from the data's range; ends set by the caller are kept. An empty data range
     * is widened by 1 on each free end.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (dataMin > dataMax) {
            // no data: the free ends start from 0
            min = mCustomAxisMin ? mAxisMinimum : 0f;
            max = mCustomAxisMax ? mAxisMaximum : 0f;
        }
        // A free end is moved to meet an end set by the caller. With a set minimum of 10 and data
        // up to 5, the maximum becomes 10 and then 11. When both ends are set they stay as given.
        if (!mCustomAxisMax && max < min) max = min;
        if (!mCustomAxisMin && min > max) min = max;

        // A flat range is widened on its free ends: data from 3 to 3 gives 2 to 4.
        if (Math.abs(max - min) == 0f) {
            if (!mCustomAxisMax) max = max + 1f;
            if (!mCustomAxisMin) min = min - 1f;
        }

        mAxisMinimum = min;
        mAxisMaximum = max;
        // Absolute, so the range is not negative even when both set ends are reversed.
        mAxisRange = Math.abs(max - min);
    }

    public String getAxisName() {
        return mAxisName;
    }

    public void setAxisName(String name) {
        mAxisName = name;
    }
}
