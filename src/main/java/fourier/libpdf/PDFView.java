package fourier.libpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import fourier.libpdf.listener.OnLoadCompleteListener;
import fourier.libpdf.listener.OnPageChangeListener;
import fourier.libpdf.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PDF document as its pages one under the other, each as wide as the view, and scrolls
 * them by dragging. The document comes from an asset or a Uri through fromAsset/fromUri and the
 * Configurator they return.
 */
public class PDFView extends FrameLayout {

    private final List<Bitmap> mPages = new ArrayList<>();
    private int mSpacingPx;
    private float mScrollY;
    private float mLastY;
    private int mCurrentPage = -1;
    private OnPageChangeListener mOnPageChange;
    private DefaultScrollHandle mScrollHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri, null);
    }

    public int getPageCount() {
        return mPages.size();
    }

    public class Configurator {
        private final Uri uri;
        private final String assetName;
        private int defaultPage;
        private int spacingDp;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private DefaultScrollHandle scrollHandle;

        Configurator(Uri uri, String assetName) {
            this.uri = uri;
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        /** Annotations are drawn as part of each page. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            scrollHandle = handle;
            return this;
        }

        public Configurator spacing(int dp) {
            spacingDp = dp;
            return this;
        }

        public Configurator linkHandler(DefaultLinkHandler handler) {
            return this;
        }

        /**
         * Opens the document and draws it; when it cannot be read the view stays empty and the
         * load listener is not told.
         */
        public void load() {
            mOnPageChange = onPageChange;
            mSpacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, getResources().getDisplayMetrics());
            if (mScrollHandle != null)
                removeView(mScrollHandle);
            mScrollHandle = scrollHandle;
            if (mScrollHandle != null)
                addView(mScrollHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));

            try (ParcelFileDescriptor fd = open(uri, assetName);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                mPages.clear();
                int width = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        int height = Math.max(1, width * page.getHeight() / Math.max(page.getWidth(), 1));
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        mPages.add(bitmap);
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return;
            }
            mScrollY = 0;
            for (int i = 0; i < Math.min(defaultPage, mPages.size()); i++)
                mScrollY += pageHeight(i) + mSpacingPx;
            mCurrentPage = -1;
            updateCurrentPage();
            invalidate();
            if (onLoad != null)
                onLoad.loadComplete(mPages.size());
        }
    }

    private ParcelFileDescriptor open(Uri uri, String assetName) throws IOException {
        if (uri != null) {
            ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null)
                throw new IOException("cannot open " + uri);
            return fd;
        }
        // PdfRenderer needs a seekable file, so the asset is copied to the cache first.
        File file = new File(getContext().getCacheDir(), assetName);
        try (InputStream in = getContext().getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private int pageHeight(int index) {
        Bitmap page = mPages.get(index);
        return page.getHeight() * getDrawWidth() / page.getWidth();
    }

    private int getDrawWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private float contentHeight() {
        float total = 0;
        for (int i = 0; i < mPages.size(); i++)
            total += pageHeight(i) + (i > 0 ? mSpacingPx : 0);
        return total;
    }

    private void updateCurrentPage() {
        float top = 0;
        int page = 0;
        for (int i = 0; i < mPages.size(); i++) {
            float bottom = top + pageHeight(i) + mSpacingPx;
            if (mScrollY < bottom) {
                page = i;
                break;
            }
            top = bottom;
            page = i;
        }
        if (page != mCurrentPage && !mPages.isEmpty()) {
            mCurrentPage = page;
            if (mScrollHandle != null)
                mScrollHandle.setPage(page);
            if (mOnPageChange != null)
                mOnPageChange.onPageChanged(page, mPages.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, -mScrollY);
        float top = 0;
        int width = getDrawWidth();
        for (int i = 0; i < mPages.size(); i++) {
            int height = pageHeight(i);
            if (top + height >= mScrollY && top <= mScrollY + getHeight())
                canvas.drawBitmap(mPages.get(i), null, new android.graphics.Rect(0, (int) top, width, (int) top + height), null);
            top += height + mSpacingPx;
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float max = Math.max(0, contentHeight() - getHeight());
                mScrollY = Math.max(0, Math.min(max, mScrollY + mLastY - event.getY()));
                mLastY = event.getY();
                updateCurrentPage();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
