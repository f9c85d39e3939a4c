/*
 * Draws an analog gauge: a dial image, a half-elliptical scale of major and minor ticks with
 * labels, and a needle for the latest sample. onSizeChanged scales the dial to the view and fixes
 * the ellipse radii, the horizontal offset and the needle pivot, and onDraw repaints every frame
 * from those values. drawScale picks rounded limits and a tick step from the data branch's reading
 * range. It stores the limits in mMinRounded and mMaxRounded, which drawMeter reads to place the
 * needle, so the scale must be drawn first. The dial and scale go to one off-screen layer and the
 * needle to another, and both are composited onto the view's canvas.
 */
package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.AppUtils;

public class MiLABXAnalogView extends MiLABXMeterView {
    private Bitmap mAnalogBackgroundBitmap;
    private static final float ANGLE_START_POINT = 18f;
    private static final float kAnalogSpan = 0x90;
    private static final float METER_TICK_LENGTH = 10;
    private static final float METER_SHORT_TICK_LENGTH = 5;
    /**
     * Semi-axes, in pixels, of the ellipse that carries the ticks and the needle tip.
     * onSizeChanged sets them from the scaled dial size.
     */
    int mRadiusX, mRadiusY;
    /**
     * Horizontal centre of the view. Both the ellipse and the needle pivot sit on it.
     */
    private double mNeedleBaseXPos;
    /**
     * Vertical position of the needle pivot. It lies mDistToCenterOfBlackDot above the ellipse
     * centre at the bottom of the drawing area, so the needle is not exactly radial to the scale.
     */
    private int mNeedleBaseYPos;
    /**
     * Left edge of the scaled dial image that centres it horizontally in the view.
     */
    private int mOffsetX;
    /**
     * Scale limits rounded to the tick step by drawScale. drawMeter maps the needle between them.
     */
    private float mMinRounded;
    private float mMaxRounded;
    final int mMahogColor = 0xffc5c5c5;
    final int mInMahogAngle = 0; // The normalized angle where then mahog is
    final int mMaxMahogAngle = 180;
    /**
     * Upper limits on the number of tick steps. Fewer steps are allowed when tick labels need one
     * or two decimal digits.
     */
    final int mMaxTicksDefaultCase = 10;
    final int mMaxTicksIncaseOfOneDigitAfterDecimalPoint = 8;
    final int mMaxTicksIncaseOfTwoDigitsAfterDecimalPoint = 6;
    private int mDistToCenterOfBlackDot = 0;
    /**
     * Reused for every needle tip, so drawing the needle allocates no new point per frame.
     */
    PointF needleEndPoint;
    public MiLABXAnalogView(Context context, short pnFlags) {
        super(context);
        needleEndPoint = new PointF();
        this.meterType = EnumnMeterType.eAnalog;
    }
    public MiLABXAnalogView(Context context) {
        super(context);
        needleEndPoint = new PointF();
        this.meterType = EnumnMeterType.eAnalog;
    }


    /**
     * Constructor for inflation with XML parameters.
     * Called from Android layout inflater when this View is declared in XML.
     *
     * @param context the application Context
     * @param attrs   the attributes parsed from the XML tag
     */
    public MiLABXAnalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        needleEndPoint = new PointF();
        this.meterType = EnumnMeterType.eAnalog;
    }

    /**
     * Constructor with XML attributes, a tag and flags.
     *
     * @param context  the application Context
     * @param attrs    the attributes parsed from the XML tag
     * @param pcTag    unused
     * @param pnFlags  unused
     */
    public MiLABXAnalogView(Context context, AttributeSet attrs, String pcTag, short pnFlags) {
        super(context, attrs);
        needleEndPoint = new PointF();
        this.meterType = EnumnMeterType.eAnalog;
    }
    /**
     * Constructor for inflation with XML parameters and a default style.
     *
     * @param context  the application Context
     * @param attrs    the attributes parsed from the XML tag
     * @param defStyle defStyleAttr from current Theme
     */
    public MiLABXAnalogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        needleEndPoint = new PointF();
        this.meterType = EnumnMeterType.eAnalog;
    }
    /**
     * Constructor with XML attributes, a default style, a tag and flags.
     *
     * @param context  the application Context
     * @param attrs    the attributes parsed from the XML tag
     * @param defStyle defStyleAttr from current Theme
     * @param pcTag    unused
     * @param pnFlags  unused
     */
    public MiLABXAnalogView(Context context, AttributeSet attrs, int defStyle, String pcTag, short pnFlags) {
        super(context, attrs, defStyle);
        needleEndPoint = new PointF();
        this.meterType = EnumnMeterType.eAnalog;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The needle layer is cleared every frame so earlier needle positions do not remain.
        mCurrentLevelBitmap.eraseColor(Color.TRANSPARENT);
        mMeterWidgetCanvas.drawColor(mGrayBackgroundColor);
        // The dial image is centred horizontally and bottom-aligned to the area above the header.
        mMeterWidgetCanvas.drawBitmap(mAnalogBackgroundBitmap, mOffsetX, this.getHeight() - mHeaderHeight - mAnalogBackgroundBitmap.getHeight(), mPaint);
        drawScale(mMeterWidgetCanvas, Color.BLACK);
        float meterLevel = mLastSample;
        int meterColor = mDataBranch != null ? mDataBranch.getPlotColor() : mGrayBackgroundColor;
        drawMeter(mCurrentLevelCanvas, meterLevel, meterColor);
        // Write the off-screen bitmap into the canvas
        canvas.drawBitmap(mMeterWidgetBitmap, 0, 0, mPaint);
        // The needle layer is composited over the dial and scale layer.
        canvas.drawBitmap(mCurrentLevelBitmap, 0, 0, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height available below the header
        int adjusted_height = h - mHeaderHeight;
        // Integer division of the width, so an odd width such as 301 gives 150.
        mNeedleBaseXPos = this.getWidth() / 2 ;
        // The drawable is reloaded on every resize, so scaling always starts from the full-size
        // image rather than from an earlier scaled copy.
        mAnalogBackgroundBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.theme_light_gray_analog_side_dummy)).getBitmap();
        // The smaller ratio fits the dial inside both the available height and the width while
        // keeping its aspect ratio.
        float analog_ratio = Math.min((float)adjusted_height / (float)mAnalogBackgroundBitmap.getHeight(),
                (float) w / (float) mAnalogBackgroundBitmap.getWidth());
        // For an area of 400 by 300 and a 200 by 100 image, the ratios are 2 and 3. The smaller,
        // 2, is used, so the dial becomes 400 by 200 and both radii below become 198.
        int dest_width = (int)((float) mAnalogBackgroundBitmap.getWidth() * analog_ratio);
        int dest_height = (int)((float)mAnalogBackgroundBitmap.getHeight() * analog_ratio);
        mAnalogBackgroundBitmap = Bitmap.createScaledBitmap(mAnalogBackgroundBitmap, dest_width , dest_height,false);
        // The scale's ellipse spans the full image height and half its width, inset by 2px.
        mRadiusY = mAnalogBackgroundBitmap.getHeight() - 2;
        mRadiusX = mAnalogBackgroundBitmap.getWidth() / 2 - 2;
        // The needle pivot is 27dp above the bottom, scaled with the dial image.
        mDistToCenterOfBlackDot = (int)(mScreenDensity * 27 * analog_ratio);
        // With a 400-pixel dial in a 500-pixel-wide view, the offset is 50.
        mOffsetX = (this.getWidth() - mAnalogBackgroundBitmap.getWidth())/2;
        // With density 2 and ratio 2, mDistToCenterOfBlackDot is 108, so the pivot sits 108 pixels
        // above the bottom of the drawing area.
        mNeedleBaseYPos = adjusted_height - mDistToCenterOfBlackDot;
    }

    // Draws the scale ticks and labels for the current reading range
    void drawScale(Canvas c, int color) {
        // Passed as the decimal count when each label is formatted.
        int numDecimalPoints = 2;
        boolean bContinueScaleAutoAdjust = true;
        boolean bStringSizeLargerThanWindow = false;
        // mPaint is reassigned here and again in drawMeter, so the scale and the needle each set
        // their own colour before drawing.
        mPaint = AppUtils.winSetForeColor(mPaint, color, 2, Paint.Style.FILL);
        // With no data branch or no samples, the scale defaults to 0–10.
        float maxReading = mDataBranch != null && mDataBranch.getData().size() != 0 ? mDataBranch.getReadingMax() : 10f;
        float minReading = mDataBranch != null && mDataBranch.getData().size() != 0 ? mDataBranch.getReadingMin() : 00f;

        // Equal limits would give log10(0) below and a zero span in the angle division, so the
        // range is widened by one each way.
        if (minReading == maxReading) {
            maxReading += 1;
            minReading -= 1;
        }
        // Only the magnitude of this difference is used below.
        float diff = minReading - maxReading;
        float log10OfDiffAbs = (float) Math.log10(Math.abs(diff));

        int numberOfTicksSpan = 1;

        int mod = (log10OfDiffAbs % 1 > .5) ? 1 : 0;

        // The tick step is one decade below the span's magnitude. The magnitude rounds up when the
        // fractional part of its log exceeds .5. For a span of 10, log10 is 1.0, so the step is
        // 10^0 = 1. For a span of 50, log10 is about 1.7, so the step is 10^(2-1) = 10.
        float deltaRounded = (float)Math.pow(10, (int)(Math.floor(log10OfDiffAbs) + mod) - numberOfTicksSpan);

        // Java's % keeps the dividend's sign, so a negative limit rounds toward zero. With a step
        // of 1, -2.5 becomes -2 and 7.5 becomes 7.
        mMinRounded = minReading - minReading % deltaRounded;
        mMaxRounded = maxReading - maxReading % deltaRounded;
        int maxTicks = mMaxTicksDefaultCase;
        // Widen the tick step until it fits, allowing fewer ticks when labels need decimal digits
        while(bContinueScaleAutoAdjust) {
            // Doubling keeps the step a power of ten times a power of two. Because the limits are
            // already multiples of the step, they are not re-rounded here.
            while((mMaxRounded - mMinRounded)/deltaRounded > maxTicks) {
                deltaRounded = deltaRounded * 2 ;
            }
            // Ten ticks are allowed only while no label needs a decimal digit. Otherwise the loop
            // retries with 8 ticks, and with 6 if a second decimal digit is needed. Each retry
            // re-runs the doubling with the smaller limit.
            if(maxTicks > mMaxTicksIncaseOfOneDigitAfterDecimalPoint) {
                bStringSizeLargerThanWindow = false;
                for(float tickvalue = mMinRounded; tickvalue <= mMaxRounded; tickvalue += deltaRounded) {
                    if(hasAtleastXDigitsAfterTheDecimalPoint(tickvalue, 1) ) {
                        bStringSizeLargerThanWindow = true;
                        break;
                    }
                }
                if(bStringSizeLargerThanWindow ) {
                    maxTicks = mMaxTicksIncaseOfOneDigitAfterDecimalPoint;
                    continue;
                }
            } else if(maxTicks > mMaxTicksIncaseOfTwoDigitsAfterDecimalPoint) {
                bStringSizeLargerThanWindow = false;
                for(float tickvalue = mMinRounded; tickvalue <= mMaxRounded; tickvalue += deltaRounded) {
                    if(hasAtleastXDigitsAfterTheDecimalPoint(tickvalue, 2)  ) {
                        bStringSizeLargerThanWindow = true;
                        break;
                    }
                }
                if(bStringSizeLargerThanWindow ) {
                    maxTicks = mMaxTicksIncaseOfTwoDigitsAfterDecimalPoint;
                    continue;
                }
            }
            bContinueScaleAutoAdjust = false;
        }


        // Majors start at the rounded minimum and repeat every step while they do not pass the
        // rounded maximum. The last major can therefore fall short of the maximum, as 14 does on a
        // 0 to 15 scale.
        float value = mMinRounded;
        while (value <= mMaxRounded) {
            PointF scalePointBegin = new PointF();
            PointF scalePointEnd = new PointF();
            PointF scaleLabel = new PointF();
            // A value maps linearly onto a 144° sweep from 162° (minimum) down to 18° (maximum).
            // The scale is symmetric about vertical and runs left to right.
            double angle_val = 180.0f - ((value - mMinRounded) / (mMaxRounded - mMinRounded) * kAnalogSpan + ANGLE_START_POINT);
            // Halfway through the range, the angle is 180 - (0.5·144 + 18) = 90°, pointing
            // straight up at distance mRadiusY.
            angle_val = angle_val * Math.PI / 180.0;
            // This is the polar radius of an ellipse with semi-axes mRadiusX and mRadiusY: r = ab
            // / sqrt((b·cosθ)² + (a·sinθ)²). At 90° it gives mRadiusY, and at 0° it gives
            // mRadiusX.
            double distFromCenter = ( mRadiusX * mRadiusY) / Math.sqrt(Math.pow(mRadiusY * Math.cos(angle_val), 2)
                    + Math.pow(mRadiusX * Math.sin(angle_val), 2));

            // The ellipse centre is at mNeedleBaseXPos and the bottom of the drawing area, so the
            // cosine term is the horizontal offset from mid-view.
            scalePointBegin.x = (float) (mNeedleBaseXPos + distFromCenter * Math.cos(angle_val));
            // Screen y grows downward, so the sine term is subtracted from the bottom of the
            // drawing area, above the header.
            scalePointBegin.y = (float) (this.getHeight() - mHeaderHeight -  distFromCenter * Math.sin(angle_val));

            // The major tick runs inward from the ellipse along the same ray by METER_TICK_LENGTH
            // pixels.
            scalePointEnd.x = (float) (mNeedleBaseXPos + (distFromCenter - METER_TICK_LENGTH) * Math.cos(angle_val));
            scalePointEnd.y = (float) (this.getHeight() - mHeaderHeight - (distFromCenter - METER_TICK_LENGTH) * Math.sin(angle_val));

            c.drawLine(scalePointBegin.x, scalePointBegin.y,
                    scalePointEnd.x, scalePointEnd.y, mPaint);

            float screenDensity = getContext().getResources().getDisplayMetrics().density;

            // Labels sit a further 15dp inside the major tick, centred horizontally on that point.
            scaleLabel.x = (float) (mNeedleBaseXPos + (distFromCenter - METER_TICK_LENGTH - 15 * screenDensity) * Math.cos(angle_val));
            scaleLabel.y = (float) (this.getHeight() - mHeaderHeight - (distFromCenter - METER_TICK_LENGTH - 15 * screenDensity) * Math.sin(angle_val));

            String sScale = AppUtils.double2String_simple(value, numDecimalPoints);
            c.drawText(sScale,
                    scaleLabel.x - AppUtils.stringWidth(mPaint, sScale) / 2, scaleLabel.y, mPaint);

            // Draw the smaller ticks which are part of the original tick by dividing the original tick
            // into numberOfShortTickIntervals
            int numberOfShortTickIntervals = 3;
            // Three intervals give two minor ticks between majors. Minor ticks past the rounded
            // maximum are skipped.
            for (int shortTickCounter = 1; shortTickCounter < numberOfShortTickIntervals; shortTickCounter++) {
                // With a step of 1 and a major at 3, the minor ticks fall at 3.333 and 3.667.
                float shortTickValue = (deltaRounded / numberOfShortTickIntervals) * shortTickCounter + value;
                if (shortTickValue <= mMaxRounded) {
                    // Minor ticks repeat the major tick's mapping but run inward only
                    // METER_SHORT_TICK_LENGTH pixels.
                    angle_val = 180.0f - ((shortTickValue - mMinRounded) / (mMaxRounded - mMinRounded) * kAnalogSpan + ANGLE_START_POINT);
                    angle_val = angle_val * Math.PI / 180.0;
                    distFromCenter = ( mRadiusX * mRadiusY) / Math.sqrt(Math.pow(mRadiusY * Math.cos(angle_val), 2)
                            + Math.pow(mRadiusX * Math.sin(angle_val), 2));

                    scalePointBegin.x = (float) (mNeedleBaseXPos + distFromCenter * Math.cos(angle_val));
                    scalePointBegin.y = (float) (this.getHeight() - mHeaderHeight -  distFromCenter * Math.sin(angle_val));

                    scalePointEnd.x = (float) (mNeedleBaseXPos + (distFromCenter - METER_SHORT_TICK_LENGTH) * Math.cos(angle_val));
                    scalePointEnd.y = (float) (this.getHeight() - mHeaderHeight - (distFromCenter - METER_SHORT_TICK_LENGTH) * Math.sin(angle_val));
                    c.drawLine(scalePointBegin.x, scalePointBegin.y,
                            scalePointEnd.x, scalePointEnd.y, mPaint);
                }
            }
            value += deltaRounded;
        }
    }

    /**
     * Scales the value by 10^(n-1) and tests for a fractional part. For example, 0.5 with n = 1 is
     * true, and 0.25 with n = 2 gives 2.5, which is also true.
     */
    boolean hasAtleastXDigitsAfterTheDecimalPoint(float tickvalue, int nnumOfDigits)  {
        return  ( tickvalue * Math.pow(10, nnumOfDigits - 1) ) % 1  > 0;
    }
    /**
     * Maps the level to an angle as a scale tick would, clamps it, and finds where that ray meets
     * the ellipse. It then draws the needle from the pivot at (mNeedleBaseXPos, mNeedleBaseYPos)
     * to that point.
     */
    void drawMeter(Canvas c, float level, int color) {
        // The same mapping as the scale, so this depends on mMinRounded and mMaxRounded set by
        // drawScale. onDraw therefore draws the scale first.
        double angle = 180.0f - ((level - mMinRounded) / (mMaxRounded - mMinRounded) * kAnalogSpan + ANGLE_START_POINT);
        // The clamp is 0–180°, wider than the 18–162° scale, so out-of-range readings swing the
        // needle past the end ticks up to horizontal rather than off the dial.
        if (angle > 180) angle = 180;
        // On a 0 to 10 scale, a reading of 12 gives 180 - (1.2·144 + 18) = -10.8°, which clamps to
        // 0°, so the needle lies flat to the right. A reading of -2 gives 190.8°, which clamps to
        // 180°.
        if (angle < 0) angle = 0;

        angle = angle * Math.PI / 180.0;

        double distFromCenter = ( mRadiusX * mRadiusY) /
                Math.sqrt(Math.pow(mRadiusY * Math.cos(angle), 2) + Math.pow(mRadiusX * Math.sin(angle), 2));

        // The tip lies on the same ellipse as the outer ends of the major ticks.
        needleEndPoint.x = (float) (mNeedleBaseXPos + distFromCenter * Math.cos(angle));
        needleEndPoint.y = (float) (this.getHeight() - mHeaderHeight - distFromCenter * Math.sin(angle));
        // Without data, the needle uses the fixed grey colour instead of the plot colour.
        mPaint = AppUtils.winSetForeColor(mPaint, mDataBranch != null && mDataBranch.getData().size() != 0 ? mDataBranch.getPlotColor() : mMahogColor, 2, Paint.Style.FILL);
        // The line starts at the pivot rather than at the ellipse centre, so the needle is
        // slightly off the radial direction of the ticks.
        c.drawLine((float) (mNeedleBaseXPos),  mNeedleBaseYPos,
                needleEndPoint.x, needleEndPoint.y, mPaint);
    }
}
