/*
 * Holds the colour as hue, saturation and value in mHsv plus a separate alpha, and edits it by
 * touch. setColor splits an ARGB colour into those parts and getColor rebuilds it, so a colour
 * passes through an HSV round trip. onMeasure asks for a height derived from the width,
 * onSizeChanged fits the square and bars into the real size, onDraw paints gradients and markers
 * from the current HSV, and onTouchEvent picks a region on the down event, keeps editing it for
 * the rest of the gesture and reports each change to the listener.
 */
package fourier.libui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The picking area of ColorPickerDialog: a saturation/brightness square, a hue bar on its right
 * and, when shown, an opacity bar below. Touching any of them changes the colour.
 */
class ColorPickerView extends View {

    /**
     * Told of changes made by touch only; setColor does not call it.
     */
    interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Thickness of each bar, 24 dp; mGap between regions is half of it.
     */
    private final float mBarSize;
    private final float mGap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mSquare = new RectF();
    private final RectF mHueBar = new RectF();
    private final RectF mAlphaBar = new RectF();
    private final boolean mShowAlpha;

    /**
     * Hue in [0, 360), saturation and value in [0, 1].
     */
    private final float[] mHsv = new float[3];
    private int mAlpha;
    /**
     * 0 none, 1 square, 2 hue bar, 3 opacity bar; set on each down event and held for the moves
     * that follow.
     */
    private int mTouchedArea;
    private OnColorChangedListener mListener;

    ColorPickerView(Context context, int color, boolean showAlpha) {
        super(context);
        mBarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mGap = mBarSize / 2f;
        mShowAlpha = showAlpha;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(mBarSize / 8f);
        mMarkerPaint.setColor(Color.WHITE);
        setColor(color);
    }

    void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    void setColor(int color) {
        Color.colorToHSV(color, mHsv);
        // Without the opacity bar the user cannot change alpha, so it is forced opaque.
        mAlpha = mShowAlpha ? Color.alpha(color) : 0xFF;
        invalidate();
    }

    int getColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        int width = resolveSize(size, widthMeasureSpec);
        // The square side is the width minus the hue bar and gap, and the height matches it, plus
        // another bar and gap for opacity; at density 1 that is 240 wide and 204 high without the
        // opacity bar, 240 with it.
        int height = resolveSize((int) (width - mBarSize - mGap + (mShowAlpha ? mBarSize + mGap : 0)), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float bottom = mShowAlpha ? h - mBarSize - mGap : h;
        // The square is the largest that fits both left of the hue bar and above the opacity bar.
        float side = Math.min(w - mBarSize - mGap, bottom);
        mSquare.set(0, 0, side, side);
        mHueBar.set(side + mGap, 0, side + mGap + mBarSize, side);
        // The opacity bar spans under the square and the hue bar.
        mAlphaBar.set(0, side + mGap, mHueBar.right, side + mGap + mBarSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pure hue, at full saturation and value, for the square's right edge.
        int hueColor = Color.HSVToColor(new float[]{mHsv[0], 1f, 1f});
        Shader value = new LinearGradient(0, mSquare.top, 0, mSquare.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(mSquare.left, 0, mSquare.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        // Multiplying a top-to-bottom white-to-black ramp by a left-to-right white-to-hue ramp
        // gives white top left, the pure hue top right and black along the bottom.
        mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(mSquare, mPaint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Seven stops 60 degrees apart; the last wraps to 0 so the bar ends on the hue it
            // starts with.
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        mPaint.setShader(new LinearGradient(0, mHueBar.top, 0, mHueBar.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(mHueBar, mPaint);

        if (mShowAlpha) {
            int opaque = Color.HSVToColor(mHsv);
            mPaint.setShader(new LinearGradient(mAlphaBar.left, 0, mAlphaBar.right, 0,
                    opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(mAlphaBar, mPaint);
        }
        mPaint.setShader(null);

        // Marker positions use the inverse of the touch mapping below.
        float x = mSquare.left + mHsv[1] * mSquare.width();
        float y = mSquare.top + (1f - mHsv[2]) * mSquare.height();
        canvas.drawCircle(x, y, mBarSize / 3f, mMarkerPaint);
        float hueY = mHueBar.top + mHsv[0] / 360f * mHueBar.height();
        canvas.drawLine(mHueBar.left, hueY, mHueBar.right, hueY, mMarkerPaint);
        if (mShowAlpha) {
            float alphaX = mAlphaBar.left + mAlpha / 255f * mAlphaBar.width();
            canvas.drawLine(alphaX, mAlphaBar.top, alphaX, mAlphaBar.bottom, mMarkerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The region is chosen only on the down event, so a drag that leaves it keeps editing it
        // with clamped values.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mSquare.contains(x, y)) {
                mTouchedArea = 1;
            } else if (mHueBar.contains(x, y)) {
                mTouchedArea = 2;
            } else if (mShowAlpha && mAlphaBar.contains(x, y)) {
                mTouchedArea = 3;
            } else {
                mTouchedArea = 0;
                // Refusing the down event means the rest of that gesture is not sent here.
                return false;
            }
        }
        switch (mTouchedArea) {
            case 1:
                mHsv[1] = clamp((x - mSquare.left) / mSquare.width());
                mHsv[2] = 1f - clamp((y - mSquare.top) / mSquare.height());
                break;
            case 2:
                // Scaling by 359.99 keeps the bottom end below 360, inside the range colorToHSV
                // produces.
                mHsv[0] = clamp((y - mHueBar.top) / mHueBar.height()) * 359.99f;
                break;
            case 3:
                // e.g. a touch 40% along the bar gives round(0.4 × 255) = 102.
                mAlpha = Math.round(clamp((x - mAlphaBar.left) / mAlphaBar.width()) * 255);
                break;
            default:
                return false;
        }
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(getColor());
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The up event is reported as a click, which accessibility services rely on.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
