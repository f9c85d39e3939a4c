package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the width:height ratio it is given, fitting inside the space it is
 * offered, so a camera preview is not stretched.
 */
public class MiLABXAutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public MiLABXAutoFitTextureView(Context context) {
        this(context, null);
    }

    public MiLABXAutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiLABXAutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the ratio counts: 1920 x 1080 and 16 x 9 give the same shape. A zero side takes the
     * whole space again.
     */
    public void setAspectRatio(int width, int height) {
        // Zero is allowed and clears the ratio, so the view takes the whole space it is offered
        // again.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // The ratio is only read in onMeasure, so a new layout pass is needed before it shows.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio set, the view fills exactly the space it is offered.
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < (long) height * mRatioWidth / mRatioHeight) {
            // The products are taken as long so large sizes times large ratio terms cannot
            // overflow int. If the full height would need more width than there is, the width is
            // kept: 1000 x 1000 at 16:9 gives 1000 x 562.
            setMeasuredDimension(width, (int) ((long) width * mRatioHeight / mRatioWidth));
        } else {
            // Otherwise the height is kept: 2000 x 900 at 16:9 gives 1600 x 900.
            setMeasuredDimension((int) ((long) height * mRatioWidth / mRatioHeight), height);
        }
    }
}
