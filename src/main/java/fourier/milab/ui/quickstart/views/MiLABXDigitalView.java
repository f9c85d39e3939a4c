/*
 * Draws a meter that shows the latest sample as centered text above the header strip drawn by the
 * parent class. On each onDraw, the parent paints the header first. The font is then sized from
 * the view's height, and the number is rendered into the parent's offscreen bitmap. That bitmap is
 * copied to the top of the view, which leaves the header row visible.
 */
package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import fourier.libui.R;
import fourier.milab.ui.utils.AppUtils;

import java.text.DecimalFormat;

public class MiLABXDigitalView extends MiLABXMeterView {

    private int mFontHeight = 36;

    public MiLABXDigitalView(Context context) {
        super(context);
        meterType = EnumnMeterType.eDigital;
        setFocusable(true);
        setContentDescription("Digital meter view");
    }

    public MiLABXDigitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        meterType = EnumnMeterType.eDigital;
    }

    public MiLABXDigitalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        meterType = EnumnMeterType.eDigital;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The offscreen bitmaps exist only after a non-zero size change, so before then only the
        // header is drawn.
        if (mCurrentLevelBitmap == null) {
            return;
        }
        // Views taller than a third of the usable screen height get 48 dp text and others get 36
        // dp. The value is converted to pixels with rounding, e.g. 48 at density 2.0 gives 96.5,
        // cut to 96.
        if (getHeight() > mScreenHeight / 3f) {
            mFontHeight = 48;
        } else {
            mFontHeight = 36;
        }
        float scale = getContext().getResources().getDisplayMetrics().density;
        mFontHeight = (int) (mFontHeight * scale + 0.5f);
        mMeterWidgetCanvas.drawColor(getResources().getColor(R.color.indicator_color));
        mCurrentLevelBitmap.eraseColor(0);
        drawMeter(mMeterWidgetCanvas, mLastSample);
        canvas.drawBitmap(mMeterWidgetBitmap, 0, 0, mPaint);
    }

    private void drawMeter(Canvas canvas, float fValue) {
        // Shows up to three fraction digits and pads none, e.g. 12.34567 becomes "12.346" and 5.0
        // becomes "5".
        DecimalFormat dformat = new DecimalFormat("#.###");
        String text_value = dformat.format(fValue);
        mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE, 2, Paint.Style.FILL);
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawRect(rect, mPaint);

        mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE, 2, Paint.Style.FILL);
        rect = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawRect(rect, mPaint);

        // Later checks override earlier ones: a range color beats the branch plot color, which
        // beats the default.
        int signalColor = mOrangeColor;
        if (mDataBranch != null) {
            signalColor = mDataBranch.getPlotColor();
        }
        if (isExistRanges()) {
            signalColor = getColorForRange();
        }
        mPaint = AppUtils.winSetForeColor(mPaint, signalColor, 2, Paint.Style.FILL);
        // The paint is shared with header drawing, so its text size is restored after the number
        // is drawn.
        float oldSize = mPaint.getTextSize();
        mPaint.setTextSize(mFontHeight);
        int stringSize = AppUtils.stringWidth(mPaint, text_value);
        // Centers the text horizontally with integer halves, e.g. width 300 and text 81 px wide
        // gives x 110. The baseline sits half a font height below the middle of the area above the
        // header.
        canvas.drawText(text_value, ((getWidth() / 2) - (stringSize / 2)),
                ((((getHeight() - mHeaderHeight) / 2)) + (AppUtils.getFontHeight(mPaint) / 2)), mPaint);
        mPaint.setTextSize(oldSize);
        if (mDataBranch != null) {
            setContentDescription("Digital meter view: " + mDataBranch.getBranchName(false) + ": " + mLastSample);
        } else {
            setContentDescription("Digital meter view");
        }
    }

}
