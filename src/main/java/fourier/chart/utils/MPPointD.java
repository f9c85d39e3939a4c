package fourier.chart.utils;

/**
 * A point with double coordinates, used for values and pixels.
 */
public class MPPointD {

    public double x;
    public double y;

    private MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Always returns a new point; nothing is pooled, so callers may keep it.
     */
    public static MPPointD getInstance(double x, double y) {
        return new MPPointD(x, y);
    }

    @Override
    public String toString() {
        return "MPPointD, x: " + x + ", y: " + y;
    }
}
