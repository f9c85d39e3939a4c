/*
 * Defines the index-based contract for one series of chart points: adding, reading, slicing,
 * editing, removing, finding extremes and display state. Each subclass wraps a single chart
 * dataset and overrides whichever of getLineDataSet or getBarDataSet matches it, so the other
 * keeps returning null.
 */
package fourier.milab.ui.common.data;

import fourier.chart.components.YAxis;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;

public abstract class SensorData {

    /**
     * Starts at -1; being volatile, a value written on one thread is seen by reads on other
     * threads.
     */
    protected volatile int mLastDataIndexOnArray = -1;

    /**
     * Float.MIN_VALUE is the smallest positive float, so the negated maximum serves here as the
     * lowest finite value.
     */
    public static final float MIN_VALUE = -Float.MAX_VALUE;
    public static final float MAX_VALUE = Float.MAX_VALUE;

    public abstract int size ();

    /**
     * Returns null unless a subclass is backed by a line dataset, so callers must check the result
     * before using it.
     */
    public LineDataSet getLineDataSet () {
        return null;
    }

    public BarDataSet getBarDataSet () {
        return null;
    }

    public abstract void add (float x, float y);
    public abstract void add (Entry entry);

    public abstract void addOrderedByX(float x, float y);
    public abstract void addSortedByX(float x, float y);

    public abstract Entry getAt (int index);

    public abstract float getXAt (int index);

    public abstract float getYAt (int index);

    public abstract Entry[] select (int index, int lastIndex);

    public abstract float[] selectX (int index, int lastIndex);

    public abstract float[] selectY (int index, int lastIndex);

    public abstract void replaceAt (int index, Entry entry);

    public abstract void replaceXAt (int index, float x);

    /**
     * Takes only a Y value, and the subclasses shown replace just that one coordinate.
     */
    public abstract void replaceXYAt (int index, float y);

    public abstract void removeAt (int index);

    public abstract void remove(int index, int lastIndex);

    public abstract int getMaxYIndex ();

    public abstract int getMaxXIndex ();

    public abstract int getMinYIndex ();

    public abstract int getMinXIndex ();

    public abstract float getMaxY ();

    public abstract float getMaxX ();

    public abstract float getMinY ();

    public abstract float getMinX ();

    public abstract void setVisibility(boolean isVisible);

    public abstract boolean getVisibility();

    public abstract void setHilighted (boolean isHilighted);

    public abstract boolean getHilighted ();

    public abstract int getProcessedDataSize();

    public abstract void clear();


    public abstract void setAxisDependency (YAxis.AxisDependency dependency);
    public abstract YAxis.AxisDependency getAxisDependency();
}
