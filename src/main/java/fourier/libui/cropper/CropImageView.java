package fourier.libui.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image with a crop frame over it: the image is fitted in the view, the area outside the
 * frame is dimmed and the frame is outlined. The frame starts over the middle of the image with a
 * margin of a tenth of each side; a finger inside it moves it, one on an edge or corner resizes it.
 */
public class CropImageView extends ImageView {

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, ALL = 15;
    /**
     * The smallest side of the frame, as a fraction of the image's side.
     */
    private static final float MIN_SIZE = 0.1f;

    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mImageRect = new RectF();
    private final RectF mFrame = new RectF();
    private final Path mOutside = new Path();
    /**
     * The frame as fractions of the image's width and height.
     */
    private final RectF mCrop = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
    private final float mTouchRadius;
    /**
     * The edges the finger holds (all four when it moves the frame).
     */
    private int mEdges = 0;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        mDimPaint.setColor(Color.argb(0x88, 0, 0, 0));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mTouchRadius = 24 * getResources().getDisplayMetrics().density;
    }

    /**
     * The frame as fractions of the image's width and height.
     */
    public RectF getCropFrame() {
        return new RectF(mCrop);
    }

    /**
     * Places the shown image and the frame over it in the view.
     */
    private void layoutFrame() {
        mImageRect.set(getDrawable().getBounds());
        getImageMatrix().mapRect(mImageRect);
        mImageRect.offset(getPaddingLeft(), getPaddingTop());
        mFrame.set(mImageRect.left + mCrop.left * mImageRect.width(), mImageRect.top + mCrop.top * mImageRect.height(),
                mImageRect.left + mCrop.right * mImageRect.width(), mImageRect.top + mCrop.bottom * mImageRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        layoutFrame();
        mOutside.reset();
        mOutside.setFillType(Path.FillType.EVEN_ODD);
        mOutside.addRect(mImageRect, Path.Direction.CW);
        mOutside.addRect(mFrame, Path.Direction.CW);
        canvas.drawPath(mOutside, mDimPaint);
        canvas.drawRect(mFrame, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        layoutFrame();
        float x = (event.getX() - mImageRect.left) / mImageRect.width();
        float y = (event.getY() - mImageRect.top) / mImageRect.height();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                boolean besideY = event.getY() > mFrame.top - mTouchRadius && event.getY() < mFrame.bottom + mTouchRadius;
                boolean besideX = event.getX() > mFrame.left - mTouchRadius && event.getX() < mFrame.right + mTouchRadius;
                mEdges = 0;
                if (besideY && Math.abs(event.getX() - mFrame.left) < mTouchRadius) {
                    mEdges |= LEFT;
                } else if (besideY && Math.abs(event.getX() - mFrame.right) < mTouchRadius) {
                    mEdges |= RIGHT;
                }
                if (besideX && Math.abs(event.getY() - mFrame.top) < mTouchRadius) {
                    mEdges |= TOP;
                } else if (besideX && Math.abs(event.getY() - mFrame.bottom) < mTouchRadius) {
                    mEdges |= BOTTOM;
                }
                if (mEdges == 0 && mFrame.contains(event.getX(), event.getY())) {
                    mEdges = ALL;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mEdges == ALL) {
                    mCrop.offset(Math.max(-mCrop.left, Math.min(1 - mCrop.right, x - mLastX)),
                            Math.max(-mCrop.top, Math.min(1 - mCrop.bottom, y - mLastY)));
                } else {
                    if ((mEdges & LEFT) != 0) {
                        mCrop.left = Math.max(0, Math.min(mCrop.right - MIN_SIZE, x));
                    }
                    if ((mEdges & RIGHT) != 0) {
                        mCrop.right = Math.min(1, Math.max(mCrop.left + MIN_SIZE, x));
                    }
                    if ((mEdges & TOP) != 0) {
                        mCrop.top = Math.max(0, Math.min(mCrop.bottom - MIN_SIZE, y));
                    }
                    if ((mEdges & BOTTOM) != 0) {
                        mCrop.bottom = Math.min(1, Math.max(mCrop.top + MIN_SIZE, y));
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mEdges = 0;
                break;
        }
        mLastX = x;
        mLastY = y;
        // a finger that holds no part of the frame is left to the views around it
        return mEdges != 0 || event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }
}
