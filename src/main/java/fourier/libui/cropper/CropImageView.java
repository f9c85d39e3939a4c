package fourier.libui.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image with a crop frame over it: the image is fitted in the view, the area outside the
 * frame is dimmed and the frame is outlined. The frame covers the middle of the image with a
 * margin of a tenth of each side.
 */
public class CropImageView extends ImageView {

    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mImageRect = new RectF();
    private final RectF mFrame = new RectF();
    private final Path mOutside = new Path();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The frame is placed from the image matrix, which FIT_CENTER sets to fit the image inside
        // the view.
        setScaleType(ScaleType.FIT_CENTER);
        // Black at alpha 0x88 dims the image without hiding it.
        mDimPaint.setColor(Color.argb(0x88, 0, 0, 0));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        // Drawable bounds are in image coordinates. The matrix maps them into the content area,
        // and the padding offset moves them into view coordinates.
        mImageRect.set(getDrawable().getBounds());
        getImageMatrix().mapRect(mImageRect);
        mImageRect.offset(getPaddingLeft(), getPaddingTop());
        // A 500×300 shown image gives insets of 50 and 30, so the frame is 400×240.
        float insetX = mImageRect.width() / 10f;
        float insetY = mImageRect.height() / 10f;
        mFrame.set(mImageRect.left + insetX, mImageRect.top + insetY, mImageRect.right - insetX, mImageRect.bottom - insetY);
        mOutside.reset();
        // EVEN_ODD turns the inner rectangle into a hole, so only the area outside the frame is
        // dimmed.
        mOutside.setFillType(Path.FillType.EVEN_ODD);
        mOutside.addRect(mImageRect, Path.Direction.CW);
        mOutside.addRect(mFrame, Path.Direction.CW);
        canvas.drawPath(mOutside, mDimPaint);
        canvas.drawRect(mFrame, mFramePaint);
    }
}
