package fourier.chart.data;

/**
 * An entry drawn as a bar from zero to its y value.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }

    @Override
    public BarEntry copy() {
        // The copy shares the payload object. Only x and y are new values.
        BarEntry copy = new BarEntry(getX(), getY());
        copy.setData(getData());
        return copy;
    }
}
