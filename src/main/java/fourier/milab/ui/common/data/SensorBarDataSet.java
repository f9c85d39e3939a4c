/*
 * Adapts a chart BarDataSet to the SensorData contract so callers can store, read, edit and remove
 * bar entries by index. Reads outside the list return null or MAX_VALUE instead of throwing, and
 * edits outside it are dropped silently. After each edit or removal the dataset's minimum and
 * maximum are recalculated, and the min and max index lookups search for those cached values.
 * Highlighting, processed size and axis setting do nothing for bars.
 */
package fourier.milab.ui.common.data;

import fourier.chart.components.YAxis;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.BarEntry;
import fourier.chart.data.Entry;

import java.util.ArrayList;

public class SensorBarDataSet extends SensorData {

    /**
     * getBarDataSet hands out this same object, so changes made through it are seen by every
     * method here.
     */
    private BarDataSet dataSet = new BarDataSet(new ArrayList<BarEntry>(), null);

    public SensorBarDataSet () {

    }

    @Override
    public int size() {
        return dataSet.getEntryCount();
    }

    @Override
    public BarDataSet getBarDataSet() {
        return dataSet;
    }

    @Override
    public void add(float x, float y) {
        dataSet.addEntry(new BarEntry(x, y));
    }

    @Override
    public void add(Entry entry) {
        // Only a BarEntry fits here; a plain Entry makes the cast throw ClassCastException.
        dataSet.addEntry((BarEntry) entry);
    }

    @Override
    public void addOrderedByX(float x, float y) {
        dataSet.addEntryOrdered(new BarEntry(x, y));
    }

    @Override
    public void addSortedByX(float x, float y) {
        dataSet.addEntrySorted(new BarEntry(x, y));
    }

    @Override
    public Entry getAt(int index) {
        // An index below zero or at or past size() lands in the catch and yields null.
        try {
            return dataSet.getValues().get(index);
        } catch (IndexOutOfBoundsException ioobe){

        }
        return null;
    }

    @Override
    public float getXAt(int index) {
        try {
            return dataSet.getValues().get(index).getX();
        } catch (IndexOutOfBoundsException ioobe){

        }
        // MAX_VALUE marks an index outside the list, so callers should compare against it before
        // using the result.
        return MAX_VALUE;
    }

    @Override
    public float getYAt(int index) {
        try {
            return dataSet.getValues().get(index).getY();
        } catch (IndexOutOfBoundsException ioobe){

        }
        return MAX_VALUE;
    }

    @Override
    public Entry[] select(int index, int lastIndex) {
        try {
            // Copies entries from index up to but not including lastIndex, e.g. index 2 and
            // lastIndex 5 give entries 2, 3 and 4. Any missing index returns null, not a partial
            // array, and lastIndex must not be below index.
            Entry[] ent = new Entry[lastIndex - index];
            for (int i = index; i < lastIndex; i++) {
                ent[i - index] = dataSet.getValues().get(i);
            }

            return ent;
        } catch (IndexOutOfBoundsException ioobe) {

        }

        return null;
    }

    @Override
    public float[] selectX(int index, int lastIndex) {
        try {
            float[] ent = new float[lastIndex - index];
            for (int i = index; i < lastIndex; i++) {
                ent[i - index] = dataSet.getValues().get(i).getX();
            }

            return ent;
        } catch (IndexOutOfBoundsException ioobe) {

        }

        return null;
    }

    @Override
    public float[] selectY(int index, int lastIndex) {
        try {
            float[] ent = new float[lastIndex - index];
            for (int i = index; i < lastIndex; i++) {
                ent[i - index] = dataSet.getValues().get(i).getY();
            }

            return ent;
        } catch (IndexOutOfBoundsException ioobe) {

        }

        return null;
    }

    @Override
    public void replaceAt(int index, Entry entry) {
        try {
            // The stored entry is changed in place, so anyone holding that object sees the new
            // values.
            Entry ent = dataSet.getValues().get(index);
            ent.setX(entry.getX());
            ent.setY(entry.getY());
            // Recalculating keeps getMaxY, getMinY and the index lookups in step with the edited
            // values.
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void replaceXAt(int index, float x) {
        try {
            dataSet.getValues().get(index).setX(x);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void replaceXYAt(int index, float y) {
        try {
            dataSet.getValues().get(index).setY(y);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void removeAt(int index) {
        try {
            dataSet.removeEntry(index);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void remove(int index, int lastIndex) {
        try {
            // Walks backwards so lower indexes do not shift while removing; for index 2 and
            // lastIndex 5 it removes entries 5, 4 and 3 and keeps entry 2. If an index is missing
            // partway, earlier removals stand and calcMinMax is skipped.
            for (int i = lastIndex; i > index; i--) {
                dataSet.removeEntry(i);
            }
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public int getMaxYIndex() {
        // Returns the first index whose Y exactly equals the cached maximum, or -1 when none
        // matches, as with an empty set.
        float max = getMaxY();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getY() == max)
                return i;
        }
        return -1;
    }

    @Override
    public int getMaxXIndex() {
        float max = getMaxX();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getX() == max)
                return i;
        }
        return -1;
    }

    @Override
    public void clear() {
        dataSet.clear();
    }

    @Override
    public int getMinYIndex() {
        float min = getMinY();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getY() == min)
                return i;
        }
        return -1;
    }

    @Override
    public int getMinXIndex() {
        float min = getMinX();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getX() == min)
                return i;
        }
        return -1;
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
    public void setVisibility(boolean visible) {
        dataSet.setVisible(visible);
    }

    @Override
    public boolean getVisibility() {
        return dataSet.isVisible();
    }

    @Override
    public void setHilighted(boolean highlighted) {

    }

    @Override
    public boolean getHilighted() {
        return false;
    }

    @Override
    public int getProcessedDataSize() {
        return 0;
    }

    @Override
    public void setAxisDependency(YAxis.AxisDependency axisDependency) {

    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return getBarDataSet().getAxisDependency();
    }


}
