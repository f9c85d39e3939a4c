package fourier.chart.components;

import android.graphics.Color;
import android.graphics.Typeface;

import fourier.chart.utils.Utils;

/**
 * What every part of a chart that draws text has: whether it is shown, its offsets, typeface,
 * text size and colour.
 */
public abstract class ComponentBase {

    protected boolean mEnabled = true;

    /**
     * Offsets in pixels.
     */
    protected float mXOffset = Utils.convertDpToPixel(5f);
    protected float mYOffset = Utils.convertDpToPixel(5f);

    protected Typeface mTypeface = null;

    /**
     * Text size in dp, as set.
     */
    protected float mTextSize = 10f;

    protected int mTextColor = Color.BLACK;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public float getXOffset() {
        return mXOffset;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    /**
     * Text size in dp; sizes of 0 or less are ignored.
     */
    public void setTextSize(float size) {
        // For example, 0 or -5 is ignored and the previous size stays.
        if (size > 0f)
            mTextSize = size;
    }

    /**
     * Text size in dp, as given to setTextSize.
     */
    public float getTextSize() {
        return mTextSize;
    }

    /**
     * Converted on each call, so it follows the current text size.
     */
    public float getTextSizePx() {
        return Utils.convertDpToPixel(mTextSize);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
