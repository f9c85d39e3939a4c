/*
 * Stand-in for the android-pdf-viewer library's PDFView (com.github.barteksc.pdfviewer), which no
 * package registry serves. A plain view: it loads a PDF file, counts its pages, and shows them one
 * under another (drawn by the platform's PdfRenderer where the platform has one), scrolled by
 * dragging.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends FrameLayout {

    // A4 height over width, for pages whose size the platform can't tell
    private static final float DEFAULT_PAGE_RATIO = 297f / 210f;
    private static final int MAX_CACHED_PAGES = 4;
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGE_TREE_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");

    private final Paint mPagePaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final SparseArray<Bitmap> mRendered = new SparseArray<>();
    private boolean mBestQuality = false;
    protected int mSpacingPx = 0;
    private int mPageCount = 0;
    private float[] mPageRatios = new float[0];
    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mDescriptor;
    protected float mScrollY = 0;
    private float mLastTouchY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPagePaint.setColor(Color.WHITE);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Pages are drawn in full colour (ARGB_8888) instead of RGB_565.
     */
    public void useBestQuality(boolean bestQuality) {
        mBestQuality = bestQuality;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * The pages of the loaded document; 0 before a load or when the file is not a PDF.
     */
    public int getPageCount() {
        return mPageCount;
    }

    public class Configurator {
        private final File file;
        private int spacing = 0;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Space between pages, in dp.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Loads at once on the calling thread, whereas the library decodes the document in a
         * background task before showing it.
         */
        public void load() {
            PDFView.this.load(file, spacing);
        }
    }

    private void load(File file, int spacingDp) {
        recycle();
        mSpacingPx = Math.round(spacingDp * getResources().getDisplayMetrics().density);
        mScrollY = 0;
        try {
            mDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mDescriptor);
            mPageCount = mRenderer.getPageCount();
            mPageRatios = new float[mPageCount];
            for (int i = 0; i < mPageCount; i++) {
                try (PdfRenderer.Page page = mRenderer.openPage(i)) {
                    mPageRatios[i] = page.getWidth() > 0 ? (float) page.getHeight() / page.getWidth() : DEFAULT_PAGE_RATIO;
                }
            }
        } catch (Throwable noRenderer) {
            // a damaged file or a platform without a working PdfRenderer: the pages are counted
            // from the file itself and shown as blank sheets
            closeRenderer();
            // A file that PdfRenderer can't open still gets a page count here and is shown as
            // blank pages. The library instead ends the load with an error and shows no pages.
            mPageCount = countPages(file);
            mPageRatios = new float[mPageCount];
            java.util.Arrays.fill(mPageRatios, DEFAULT_PAGE_RATIO);
        }
        requestLayout();
        invalidate();
    }

    /**
     * The number in the root page tree's /Count, else the number of page objects; 0 for a file
     * that is not a PDF.
     */
    static int countPages(File file) {
        String text;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            text = new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return 0;
        }
        if (!text.startsWith("%PDF-")) {
            return 0;
        }
        int count = 0;
        Matcher tree = PAGE_TREE_COUNT.matcher(text);
        while (tree.find()) {
            String number = tree.group(1) != null ? tree.group(1) : tree.group(2);
            count = Math.max(count, Integer.parseInt(number));
        }
        if (count > 0) {
            return count;
        }
        Matcher page = PAGE_OBJECT.matcher(text);
        while (page.find()) {
            count++;
        }
        return count;
    }

    protected float pageHeight(int index) {
        return (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels) * mPageRatios[index];
    }

    private float contentHeight() {
        float height = 0;
        for (int i = 0; i < mPageCount; i++) {
            height += pageHeight(i) + (i > 0 ? mSpacingPx : 0);
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float top = -mScrollY;
        for (int i = 0; i < mPageCount; i++) {
            float height = pageHeight(i);
            if (top + height >= 0 && top <= getHeight()) {
                Rect bounds = new Rect(0, Math.round(top), width, Math.round(top + height));
                canvas.drawRect(bounds, mPagePaint);
                Bitmap bitmap = pageBitmap(i, width, Math.round(height));
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, bounds, mBitmapPaint);
                }
            } else if (mRendered.get(i) != null) {
                mRendered.get(i).recycle();
                mRendered.remove(i);
            }
            top += height + mSpacingPx;
        }
    }

    private Bitmap pageBitmap(int index, int width, int height) {
        if (mRenderer == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = mRendered.get(index);
        if (bitmap != null && bitmap.getWidth() == width) {
            return bitmap;
        }
        while (mRendered.size() >= MAX_CACHED_PAGES) {
            mRendered.valueAt(0).recycle();
            mRendered.removeAt(0);
        }
        bitmap = Bitmap.createBitmap(width, height, mBestQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } catch (RuntimeException e) {
            bitmap.recycle();
            return null;
        }
        mRendered.put(index, bitmap);
        return bitmap;
    }

    /**
     * Only a vertical drag scrolls this view. The library's view also flings and zooms by pinch
     * and by double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float maxScroll = Math.max(0, contentHeight() - getHeight());
                mScrollY = Math.max(0, Math.min(maxScroll, mScrollY + mLastTouchY - event.getY()));
                mLastTouchY = event.getY();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    private void recycle() {
        for (int i = 0; i < mRendered.size(); i++) {
            mRendered.valueAt(i).recycle();
        }
        mRendered.clear();
        closeRenderer();
    }

    private void closeRenderer() {
        if (mRenderer != null) {
            try {
                mRenderer.close();
            } catch (RuntimeException ignored) {
                // already closed
            }
            mRenderer = null;
        }
        if (mDescriptor != null) {
            try {
                mDescriptor.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
            mDescriptor = null;
        }
    }
}
