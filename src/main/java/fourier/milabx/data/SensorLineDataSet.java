/*
 * Implements SensorData over one LineDataSet, created empty with a null label. Reads and writes go
 * by index through the data set's value list. Index errors are caught and become null,
 * Float.MAX_VALUE or a silent no-op instead of an exception. Each replace and remove calls
 * calcMinMax afterwards, so the cached bounds behind getMaxY and the other getters stay in step
 * with the entries. Highlight state is kept only as the line width.
 */
package fourier.milabx.data;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;

import java.util.ArrayList;

public class SensorLineDataSet extends SensorData {

    /**
     * getLineDataSet returns this same instance, so changes made to it through that getter show up
     * in every method here.
     */
    private LineDataSet dataSet = new LineDataSet(new ArrayList<>(), null);

    @Override
    public int size() {
        return dataSet.getEntryCount();
    }

    @Override
    public LineDataSet getLineDataSet() {
        return dataSet;
    }

    @Override
    public void add(float xValue, float yValue) {
        dataSet.addEntry(Entry.getInstance(xValue, yValue));
    }

    @Override
    public void add(Entry entry) {
        dataSet.addEntry(entry);
    }

    @Override
    public Entry getAt(int idx) {
        try {
            // An out-of-range index, negative or too large, returns null instead of throwing, so
            // callers must null-check.
            return dataSet.getValues().get(idx);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public float getXAt(int idx) {
        try {
            return dataSet.getValues().get(idx).getX();
        } catch (IndexOutOfBoundsException e) {
            // A missing index gives Float.MAX_VALUE, the same as SensorData.MAX_VALUE, so it
            // cannot be told apart from a real sample of that value.
            return Float.MAX_VALUE;
        }
    }

    @Override
    public float getYAt(int idx) {
        try {
            return dataSet.getValues().get(idx).getY();
        } catch (IndexOutOfBoundsException e) {
            return Float.MAX_VALUE;
        }
    }

    @Override
    public Entry[] select(int startIdx, int endIdx) {
        try {
            // endIdx is exclusive: select(2, 5) returns the entries at 2, 3 and 4. If endIdx is
            // below startIdx, the array allocation throws NegativeArraySizeException, which is not
            // caught here.
            Entry entrys[] = new Entry[endIdx - startIdx];
            int offset = startIdx;
            for (; startIdx < endIdx; startIdx++) {
                entrys[startIdx - offset] = dataSet.getValues().get(startIdx);
            }
            return entrys;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public float[] selectX(int startIdx, int endIdx) {
        try {
            // Same range rule as select: exclusive end, and null if any index is missing.
            float xValues[] = new float[endIdx - startIdx];
            int offset = startIdx;
            for (; startIdx < endIdx; startIdx++) {
                xValues[startIdx - offset] = dataSet.getValues().get(startIdx).getX();
            }
            return xValues;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public float[] selectY(int startIdx, int endIdx) {
        try {
            float yValues[] = new float[endIdx - startIdx];
            int offset = startIdx;
            for (; startIdx < endIdx; startIdx++) {
                yValues[startIdx - offset] = dataSet.getValues().get(startIdx).getY();
            }
            return yValues;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public void replaceAt(int idx, Entry entry) {
        try {
            // Copies x and y into the stored Entry object instead of putting the given one in its
            // place, so anyone holding the old reference sees the new values. A null entry throws
            // NullPointerException, which is not caught.
            Entry oldEntry = dataSet.getValues().get(idx);
            oldEntry.setX(entry.getX());
            oldEntry.setY(entry.getY());
            // Recomputes the cached bounds so the min and max getters and the index searches
            // reflect the new values.
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException e ) {
            //  Ignore
        }
    }

    @Override
    public void replaceXAt(int idx, float xValue) {
        try {
            Entry oldEntry = dataSet.getValues().get(idx);
            oldEntry.setX(xValue);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException e) {
            //  Ignore
        }
    }

    @Override
    public void replaceXYAt(int idx, float yValue) {
        try {
            // Only y is written; the stored x is kept.
            Entry oldEntry = dataSet.getValues().get(idx);
            oldEntry.setY(yValue);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException e) {
            //  Ignore
        }
    }

    @Override
    public void removeAt(int idx) {
        try {
            dataSet.removeEntry(idx);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException e) {
            //  Ignore
        }
    }

    @Override
    public void remove(int startIdx, int endIdx) {
        try {
            // Removes indices from endIdx down to startIdx + 1, so endIdx is included and startIdx
            // is kept: remove(2, 5) removes 5, 4 and 3. Working from high to low keeps the lower
            // indices still to be removed in place. If removeEntry throws
            // IndexOutOfBoundsException, the loop stops, entries already removed stay removed, and
            // calcMinMax is skipped.
            for (int i = endIdx; i > startIdx; i--) {
                dataSet.removeEntry(i);
            }
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException e) {
            //  Ignore
        }
    }

    @Override
    public int getMaxYIndex() {
        // Scans linearly for the first entry whose y exactly equals the cached maximum. With ties
        // the lowest index wins, and an empty set returns -1. The result depends on the cached
        // bounds being current.
        float maxY = getMaxY();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getY() == maxY) return i;
        }
        return -1;
    }

    @Override
    public int getMaxXIndex() {
        float maxX = getMaxX();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getX() == maxX) return i;
        }
        return -1;
    }

    @Override
    public int getMinYIndex() {
        float minY = getMinY();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getY() == minY) return i;
        }
        return -1;
    }

    @Override
    public int getMinXIndex() {
        float minX = getMinX();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getX() == minX) return i;
        }
        return -1;
    }

    @Override
    public void clear() {
        dataSet.clear();
    }

    @Override
    public float getMaxY() {
        return dataSet.getYMax();
    }

    @Override
    public float getMaxX() {
        return dataSet.getXMax();
    }

    @Override
    public float getMinY() {
        return dataSet.getYMin();
    }

    @Override
    public float getMinX() {
        return dataSet.getXMin();
    }

    @Override
    public void setVisibility(boolean value) {
        dataSet.setVisible(value);
    }

    @Override
    public boolean getVisibility() {
        return dataSet.isVisible();
    }

    @Override
    public void setHilighted(boolean value) {
        if (value) {
            // Highlight is stored only as the line width, 5.0 when on and 2.5 when off.
            // getHilighted tests for 5.0, so a width set elsewhere changes the reported state.
            dataSet.setLineWidth(5.0f);
        } else {
            dataSet.setLineWidth(2.5f);
        }
    }

    @Override
    public boolean getHilighted() {
        return (dataSet.getLineWidth() == 5.0f);
    }

    @Override
    public int getProcessedDataSize() {
        // One less than the entry count, so an empty set gives -1.
        return getLineDataSet().getEntryCount() - 1;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return getLineDataSet().getAxisDependency();
    }

    @Override
    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        getLineDataSet().setAxisDependency(axisDependency);
    }
}
