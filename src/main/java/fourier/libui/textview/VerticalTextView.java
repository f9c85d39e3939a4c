package fourier.libui.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView turned a quarter turn counter-clockwise, read from bottom to top, as for the title
 * of a chart's vertical axis. Its width is the text's height and its height the text's length.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the specs swapped, so the text is laid out against the available height,
        // then swap the result back. Text measured 200 wide and 40 high ends up as a view 40 wide
        // and 200 high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // Super.onDraw is never called, so the paint's color and state have to be set here.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        // Saved and restored so the turn does not carry over to later drawing on this canvas.
        canvas.save();
        // Move the origin to the bottom-left corner and turn -90 degrees, so the text runs up the
        // view.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        // Padding is applied in the turned frame: the left padding lies along the bottom edge.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        Layout layout = getLayout();
        if (layout != null) {
            layout.draw(canvas);
        }
        canvas.restore();
    }
}
