package fourier.chart.components;

/**
 * The horizontal axis, shared by all data sets.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED
    }

    /**
     * Labels sit below the content unless another position is set.
     */
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    /**
     * Size of the widest label in pixels, set when the labels are computed.
     */
    public int mLabelWidth = 1;
    public int mLabelHeight = 1;
    public int mLabelRotatedWidth = 1;
    public int mLabelRotatedHeight = 1;

    public XAxis() {
        super();
        // The y offset is stored in pixels, converted from 4 dp once when the axis is built.
        mYOffset = fourier.chart.utils.Utils.convertDpToPixel(4f);
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
