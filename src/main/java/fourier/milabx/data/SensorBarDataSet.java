/*
 * Adapts the chart library's BarDataSet to the SensorData interface and stores each point as a
 * BarEntry. Reads at an out-of-range index return null or Float.MAX_VALUE instead of throwing.
 * Edits and removals call calcMinMax so the cached extremes stay current. The min and max index
 * lookups scan for the first entry equal to a cached extreme. Highlighting, axis-dependency
 * setting and processed size are fixed or have no effect in this class.
 */
package fourier.milabx.data;

import fourier.chart.components.YAxis;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.BarEntry;
import fourier.chart.data.Entry;

import java.util.ArrayList;

public class SensorBarDataSet extends SensorData{

    private BarDataSet dataSet;

    public SensorBarDataSet(){
        dataSet = new BarDataSet(new ArrayList<BarEntry>(), null);
    }

    @Override
    public int size() {
        return dataSet.getEntryCount();
    }

    @Override
    public void add(float x, float y) {
        dataSet.addEntry(new BarEntry(x,y));
    }

    /**
     * The cast means that passing any Entry that is not a BarEntry throws ClassCastException.
     */
    @Override
    public void add(Entry entry) {
        dataSet.addEntry((BarEntry)entry);
    }


    @Override
    public Entry getAt(int index) {
        try {
            return dataSet.getValues().get(index);
        }catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    @Override
    public float getXAt(int index) {
        try {
            return dataSet.getValues().get(index).getX();
        }catch (IndexOutOfBoundsException e){
            // Float.MAX_VALUE is the out-of-range marker for the coordinate getters.
            return Float.MAX_VALUE;
        }
    }

    @Override
    public float getYAt(int index) {
        try {
            return dataSet.getValues().get(index).getY();
        }catch (IndexOutOfBoundsException e){
            return Float.MAX_VALUE;
        }
    }

    /**
     * The range is half-open, so select(2, 5) returns entries 2, 3 and 4; if any index is out of
     * range, the whole result is null.
     */
    @Override
    public Entry[] select(int start, int end) {
        try {
            Entry[] selection = new Entry[end-start];
            for(int i=start;i<end;i++)
                selection[i - start] = dataSet.getValues().get(i);

            return selection;
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    @Override
    public float[] selectX(int start, int end) {
        try {
            float[] selection = new float[end-start];
            for(int i=start;i<end;i++)
                selection[i - start] = dataSet.getValues().get(i).getX();

            return selection;
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    @Override
    public float[] selectY(int start, int end) {
        try {
            float[] selection = new float[end-start];
            for(int i=start;i<end;i++)
                selection[i - start] = dataSet.getValues().get(i).getY();

            return selection;
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    @Override
    public void replaceAt(int index, Entry newValue) {
        try {
            // The stored entry is changed in place, not replaced by newValue.
            Entry val = dataSet.getValues().get(index);
            val.setX(newValue.getX());
            val.setY(newValue.getY());
            dataSet.calcMinMax();
        }catch (IndexOutOfBoundsException e){
            return;
        }
    }

    @Override
    public void replaceXAt(int index, float newValue) {
        try{
            Entry val = dataSet.getValues().get(index);
            val.setX(newValue);
            dataSet.calcMinMax();
        }catch (IndexOutOfBoundsException e){
            return;
        }
    }

    /**
     * Only the Y value of the entry is updated.
     */
    @Override
    public void replaceXYAt(int index, float newValue) {
        try{
            Entry val = dataSet.getValues().get(index);
            val.setY(newValue);
            dataSet.calcMinMax();
        }catch (IndexOutOfBoundsException e){
            return;
        }
    }

    @Override
    public void removeAt(int index) {
        try {
            dataSet.removeEntry(index);
            dataSet.calcMinMax();
        }catch (IndexOutOfBoundsException e){
            return;
        }
    }

    /**
     * Indices are removed from highest to lowest, so those not yet removed do not shift. remove(2,
     * 5) removes 5, 4 and 3 and keeps entry 2.
     */
    @Override
    public void remove(int start, int end) {
        try {
            for (int i = end; i > start; i--)
                dataSet.removeEntry(i);
            dataSet.calcMinMax();
        }catch (IndexOutOfBoundsException e){
            return;
        }
    }

    /**
     * Returns the first index whose Y equals the cached maximum, or -1 when no entry matches, as
     * in an empty set.
     */
    @Override
    public int getMaxYIndex() {
        float max = getMaxY();
        for(int i =0;i<dataSet.getEntryCount();i++){
            if(dataSet.getValues().get(i).getY()==max)
                return i;
        }
        return -1; // not found
    }

    @Override
    public int getMaxXIndex() {
        float max = getMaxX();
        for(int i =0;i<dataSet.getEntryCount();i++){
            if(dataSet.getValues().get(i).getX()==max)
                return i;
        }
        return -1; // not found
    }

    @Override
    public void clear() {
        dataSet.clear();
    }

    @Override
    public int getMinYIndex() {
        float min = getMinY();
        for(int i =0;i<dataSet.getEntryCount();i++){
            if(dataSet.getValues().get(i).getY()==min)
                return i;
        }
        return -1; // not found
    }

    @Override
    public int getMinXIndex() {
        float min = getMinX();
        for(int i =0;i<dataSet.getEntryCount();i++){
            if(dataSet.getValues().get(i).getX()==min)
                return i;
        }
        return -1; // not found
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

    /**
     * Always 0 for bar data.
     */
    @Override
    public int getProcessedDataSize() {
        return 0;
    }

    @Override
    public void setVisibility(boolean visibility) {
        dataSet.setVisible(visibility);
    }
    @Override
    public boolean getVisibility() {
        return dataSet.isVisible();
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return getBarDataSet().getAxisDependency();
    }

    @Override
    public boolean getHilighted() {
        return false;
    }

    /**
     * No effect; the axis dependency stays whatever the BarDataSet holds.
     */
    @Override
    public void setAxisDependency(YAxis.AxisDependency dependency) {

    }

    @Override
    public void setHilighted(boolean hilighted) {

    }

    @Override
    public BarDataSet getBarDataSet() {
        return dataSet;
    }

}
