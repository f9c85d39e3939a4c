/*
 * Draws a meter as a square filled with one color whose brightness follows the latest sample.
 * onDraw picks the color: the gray default when the data branch is missing or empty, otherwise one
 * that determineColor derives from the branch's plot color and reading range. drawMeter then
 * paints a white background and a centered rounded square into the inherited offscreen canvas, and
 * that bitmap is copied to the screen canvas. drawMeter also refreshes the accessibility
 * description with the branch name and the latest sample.
 */
package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import fourier.milab.ui.utils.AppUtils;

/**
 * Provides square MiLABX Meter view
 */
public class MiLABXSquareView extends MiLABXMeterView {

    /**
     * Top and bottom margins in pixels; together with the header height they shrink the square's
     * side.
     */
    int m_marginTop = 5;
    int m_marginBottom = 5;
    int innerRectDefaultColor = 0xFFC5C5C5;
    /**
     * Last chosen fill color, kept between draws; it starts as the gray default.
     */
    private int m_colorToUse = innerRectDefaultColor;

    public MiLABXSquareView(Context context) {
        super(context);
        super.meterType = EnumnMeterType.eSquare;
        this.setFocusable(true);
        this.setContentDescription("Square meter view");
    }
    public MiLABXSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.meterType = EnumnMeterType.eSquare;
    }
    public MiLABXSquareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.meterType = EnumnMeterType.eSquare;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The offscreen canvas and bitmap are inherited; without them there is nothing to paint
        // into.
        if (mMeterWidgetCanvas == null) return;

        float presentValue = super.mLastSample;

        if (this.mDataBranch == null || this.mDataBranch.getData().size() == 0){
            m_colorToUse = innerRectDefaultColor;

        }else{
            int colorToUse = determineColor(mMeterWidgetCanvas, presentValue, this.mDataBranch.getPlotColor(), this.mDataBranch.getReadingMin(), this.mDataBranch.getReadingMax());
            m_colorToUse = colorToUse;
        }

        drawMeter(mMeterWidgetCanvas, m_colorToUse);

        // The meter is painted into the offscreen bitmap first, then copied to the screen at the
        // origin in one call.
        canvas.drawBitmap( mMeterWidgetBitmap , 0 , 0 , mPaint);

    }

    float[] rgbToHsl(float r, float g, float b) {
        r /= 255;
        g /= 255;
        b /= 255;
        float max = Math.max(Math.max(r, g), b), min = Math.min(Math.min(r, g), b);
        float h = 0, s, l = (max + min) / 2;

        if (max == min) {
            h = s = 0; // achromatic
        } else {
            float d = max - min;
            s = d / (l > 0.5 ? (2 - max - min) : (max + min));
            if (max == r)
                h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g)
                h = (b - r) / d + 2;
            else if (max == b)
                h = (r - g) / d + 4;
            h = h / 6;
        }
        return new float[]{h, s, l};
    }
    float hue2rgb(float p, float q, float t){
        if(t < 0) t += 1;
        if(t > 1) t -= 1;
        if(t < 0) return p + (q - p) * 6 * t;
        if(t < 0) return q;
        if(t < 0) return p + (q - p) * (0 - t) * 6;
        return p;
    }
    float[] hslToRgb(float h, float s, float l) {
        float r, g, b;

        if (s == 0) {
            r = g = b = l; // achromatic
        } else {
            float q = l < 0.5 ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hue2rgb(p, q, h + 0);
            g = hue2rgb(p, q, h);
            b = hue2rgb(p, q, h - 0);
        }
        r *= 255;
        g *= 255;
        b *= 255;
        return new float[]{r, g, b};
    }

    private int determineColor(Canvas canvas, float presentValue, int color, float minRange, float maxRange) {

        // Branches with configured view ranges take their color from getColorForRange, which
        // ignores the value and range arguments.
        if(this.mDataBranch != null && this.mDataBranch.getViewRanges() != null && this.mDataBranch.getViewRanges().isEmpty() == false ){
            return getColorForRange();
        }
        float[] hsl = new float[3];
        int alpha = Color.alpha(color);

        // Despite the array name, the plot color is split into hue, saturation and value, and only
        // the value is changed below.
        Color.RGBToHSV(Color.red(color), Color.green(color),Color.blue(color), hsl);

        // Maps the sample to its place in the range and lowers the value from 1 toward 0.5 as the
        // sample rises. With range 0 to 100, a sample of 40 gives 0.4 and a value of 0.8. A sample
        // of 150 gives 0.25, which is raised to the floor of 0.5. The plot color's alpha is kept.
        float readingColorValue = (presentValue - minRange) / (maxRange - minRange);
        hsl[2] = (float) (1 - (readingColorValue * 0.5));
        hsl[2] = (float) Math.max(0.5, hsl[2]);

        return Color.HSVToColor(alpha, hsl);
    }
    private void drawMeter(Canvas canvas, int colorToUse) {

        mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE, 2, Paint.Style.FILL);
        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);

        mPaint = AppUtils.winSetForeColor(mPaint, colorToUse, 2, Paint.Style.FILL);

        // The square's side equals the view height left after both margins and the header, and the
        // square is centered horizontally. For example, a 300 by 200 view with a 40 pixel header
        // gives a side of 150, spanning x 75 to 225 and y 5 to 155. The half-width is divided as
        // an integer, so an odd leftover rounds down.
        int heightSafezone = this.getHeight() - this.m_marginBottom - this.mHeaderHeight - this.m_marginTop ;

        float xBegin = (float) ((this.getWidth() - (heightSafezone))/2);
        float yBegin = this.m_marginTop;
        float xEnd = (float) ((this.getWidth() - (heightSafezone))/2) + heightSafezone;
        float yEnd = this.m_marginTop + heightSafezone;

         canvas.drawRoundRect(new RectF( xBegin, yBegin, xEnd, yEnd), 4, 4, mPaint);

        // Updated on every draw so screen readers announce the current branch and sample.
        if(this.mDataBranch != null) this.setContentDescription("Square meter view: " + this.mDataBranch.getBranchName(false) + ": " + this.mLastSample );
        else{
            this.setContentDescription("Square meter view");
        }
    }
}
