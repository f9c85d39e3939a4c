package fourier.chart.highlight;

import fourier.chart.components.YAxis;

/**
 * A highlighted (selected) value: its x and y, the data set and entry it belongs to, where it
 * was last drawn, and the units to show with it.
 */
public class Highlight {

    /**
     * The highlighted x value. Public so a cursor that follows playback can be moved directly.
     */
    public float mX = Float.NaN;

    private float mY = Float.NaN;

    /**
     * Pixel position of the touch that made this highlight.
     */
    private float mXPx;
    private float mYPx;

    /**
     * Which part of combined data (line or bar) the data set belongs to.
     */
    private int mDataIndex = 0;

    private int mDataSetIndex;

    /**
     * Index of the entry in its data set, -1 when unknown.
     */
    private int mEntryIndex = -1;

    private int mStackIndex = -1;

    private YAxis.AxisDependency mAxis;

    /**
     * Pixel position the highlight was last drawn at.
     */
    private float mDrawX;
    private float mDrawY;

    private String mXUnit;
    private String mYUnit;

    public Highlight(float x, float y, int dataSetIndex) {
        this.mX = x;
        this.mY = y;
        this.mDataSetIndex = dataSetIndex;
    }

    /**
     * A highlight of an x position only (its y is unknown).
     */
    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this(x, Float.NaN, dataSetIndex);
        this.mStackIndex = stackIndex;
    }

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, YAxis.AxisDependency axis) {
        this(x, y, dataSetIndex);
        this.mXPx = xPx;
        this.mYPx = yPx;
        this.mAxis = axis;
    }

    /**
     * A copy of another highlight.
     */
    public Highlight(Highlight other) {
        this.mX = other.mX;
        this.mY = other.mY;
        this.mXPx = other.mXPx;
        this.mYPx = other.mYPx;
        this.mDataIndex = other.mDataIndex;
        this.mDataSetIndex = other.mDataSetIndex;
        this.mEntryIndex = other.mEntryIndex;
        this.mStackIndex = other.mStackIndex;
        this.mAxis = other.mAxis;
        this.mDrawX = other.mDrawX;
        this.mDrawY = other.mDrawY;
        this.mXUnit = other.mXUnit;
        this.mYUnit = other.mYUnit;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataIndex() {
        return mDataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.mDataIndex = dataIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public void setDataSetIndex(int dataSetIndex) {
        this.mDataSetIndex = dataSetIndex;
    }

    public int getEntryIndex() {
        return mEntryIndex;
    }

    public void setEntryIndex(int entryIndex) {
        this.mEntryIndex = entryIndex;
    }

    public YAxis.AxisDependency getAxis() {
        return mAxis;
    }

    public void setDraw(float x, float y) {
        this.mDrawX = x;
        this.mDrawY = y;
    }

    public float getDrawX() {
        return mDrawX;
    }

    public float getDrawY() {
        return mDrawY;
    }

    public String getxUnit() {
        return mXUnit;
    }

    public void setxUnit(String unit) {
        this.mXUnit = unit;
    }

    public String getyUnit() {
        return mYUnit;
    }

    public void setyUnit(String unit) {
        this.mYUnit = unit;
    }

    /**
     * True when both point at the same x in the same data set of the same data part.
     */
    public boolean equalTo(Highlight h) {
        return h != null && mDataIndex == h.mDataIndex && mDataSetIndex == h.mDataSetIndex
                && mX == h.mX && mStackIndex == h.mStackIndex;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + mX + ", y: " + mY + ", dataSetIndex: " + mDataSetIndex
                + ", entryIndex: " + mEntryIndex;
    }
}
