package fourier.chart.interfaces.datasets;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;

import java.util.List;

/**
 * A series of entries with its value range, its axis and how it is drawn.
 */
public interface IDataSet<T extends Entry> {

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    int getEntryCount();

    /**
     * Recomputes the x and y range from all entries.
     */
    void calcMinMax();

    T getEntryForIndex(int index);

    /**
     * All entries whose x equals xValue.
     */
    List<T> getEntriesForXValue(float xValue);

    /**
     * Index of the entry whose x is closest to xValue; among entries with that x the one whose y
     * is closest to closestToY. -1 for an empty set.
     */
    int getEntryIndex(float xValue, float closestToY);

    int getEntryIndex(T e);

    T getEntryForXValue(float xValue, float closestToY);

    boolean addEntry(T e);

    boolean removeEntry(T e);

    void clear();

    String getLabel();

    /**
     * Unit of the y values, shown with highlighted values.
     */
    String getUnit();

    YAxis.AxisDependency getAxisDependency();

    void setAxisDependency(YAxis.AxisDependency dependency);

    /**
     * Which of the axes on its side this set is drawn against.
     */
    int getIndexInAxisList();

    void setIndexInAxisList(int index);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isHighlightEnabled();

    void setHighlightEnabled(boolean enabled);

    int getColor();

    boolean isDrawValuesEnabled();

    /**
     * Size of value labels in dp.
     */
    float getValueTextSize();
}
