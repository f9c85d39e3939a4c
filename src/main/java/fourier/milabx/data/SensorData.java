/*
 * Abstract contract for one series of x/y samples: index-based add, read, replace, range select
 * and removal, lookups of min and max values and their indices, and display state (highlight,
 * visibility, y-axis side). A subclass supplies the storage and decides what happens on
 * out-of-range indices. The two chart getters at the end return null unless a subclass overrides
 * them, so callers must null-check.
 */
package fourier.milabx.data;

import fourier.chart.components.YAxis;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;

public abstract class SensorData {

    /**
     * These span the whole finite float range; MIN_VALUE is the negated maximum, not
     * Float.MIN_VALUE, which is the smallest positive float.
     */
    public static final float MAX_VALUE = Float.MAX_VALUE;
    public static final float MIN_VALUE = -Float.MAX_VALUE;

    /**
     * Holds -1 until an index is stored; volatile so a write made on one thread is seen by readers
     * on other threads.
     */
    protected volatile int mLastDataIndexOnArray = -1;

    public abstract void clear();

    public abstract int size();

    public abstract float getXAt(int idx);

    public abstract float getYAt(int idx);

    public abstract Entry getAt(int idx);

    public abstract void add(Entry entry);
    public abstract void add(float xValue, float yValue);

    public abstract void replaceXAt(int idx, float xValue);

    public abstract void replaceXYAt(int idx, float yValue);

    public abstract void replaceAt(int idx, Entry entry);

    public abstract void remove(int startIdx, int endIdx);

    public abstract void removeAt(int idx);

    public abstract Entry[] select(int startIdx, int endIdx);

    public abstract float[] selectX(int startIdx, int endIdx);

    public abstract float[] selectY(int startIdx, int endIdx);

    public abstract int getMaxYIndex();

    public abstract int getMaxXIndex();

    public abstract int getMinYIndex();

    public abstract int getMinXIndex();

    public abstract float getMaxY();

    public abstract float getMaxX();

    public abstract float getMinY();

    public abstract float getMinX();

    public abstract void setHilighted(boolean value);

    public abstract boolean getHilighted();

    public abstract void setVisibility(boolean value);

    public abstract boolean getVisibility();

    public abstract int getProcessedDataSize();

    public abstract void setAxisDependency(YAxis.AxisDependency dependency);
    public abstract YAxis.AxisDependency getAxisDependency();

    /**
     * Default is null for both; only a subclass that wraps the matching chart data set returns it.
     */
    public LineDataSet getLineDataSet() { return null; }
    public BarDataSet getBarDataSet() { return null; }

}
