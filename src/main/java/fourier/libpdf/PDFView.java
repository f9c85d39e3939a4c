/*
 * Wraps the pdfviewer view so a document can be opened from an asset or a content Uri. The
 * Configurator collects the options, copies the source into the cache dir and hands that file to
 * the base view's loader. After loading, it scrolls down to the chosen page. It then tracks which
 * page is at the top of the view and tells the scroll handle and page listener whenever that page
 * changes, both after loading and after every touch event.
 */
package fourier.libpdf;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import fourier.libpdf.listener.OnLoadCompleteListener;
import fourier.libpdf.listener.OnPageChangeListener;
import fourier.libpdf.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a PDF document as its pages one under the other, each as wide as the view, and scrolls
 * them by dragging: the pdfviewer's view, which loads and draws the pages, with the document taken
 * from an asset or a Uri through fromAsset/fromUri and the Configurator they return.
 */
public class PDFView extends com.github.barteksc.pdfviewer.PDFView {

    /**
     * -1 means no page has been reported yet, so the first update always notifies.
     */
    private int mCurrentPage = -1;
    private OnPageChangeListener mOnPageChange;
    private DefaultScrollHandle mScrollHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        useBestQuality(true);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri, null);
    }

    public class Configurator {
        private final Uri uri;
        private final String assetName;
        /**
         * Index of the page shown first; values past the last page stop at the last page.
         */
        private int defaultPage;
        /**
         * Gap between pages in dp, handed to the base loader.
         */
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
         * Opens the document and draws it; when its source cannot be read the view stays as it was
         * and the load listener is not told.
         */
        public void load() {
            mOnPageChange = onPageChange;
            // An earlier load's handle is removed first, so only one handle is ever attached.
            if (mScrollHandle != null)
                removeView(mScrollHandle);
            mScrollHandle = scrollHandle;
            if (mScrollHandle != null)
                addView(mScrollHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));

            // The pages are read from a file, so the asset or Uri is copied to the cache first.
            File file = new File(getContext().getCacheDir(), uri != null ? uri.hashCode() + ".pdf" : assetName);
            // Uris are cached under their hash code, so two Uris with the same hash share one
            // file, while an asset keeps its own name and path; the parent dirs are needed when
            // that name contains directories.
            file.getParentFile().mkdirs();
            try (InputStream in = uri != null ? getContext().getContentResolver().openInputStream(uri) : getContext().getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return;
            }
            fromFile(file).spacing(spacingDp).load();
            // Example: defaultPage 2 with pages 1000 px high and 10 px spacing moves the scroll
            // down by 2 × 1010 = 2020.
            for (int i = 0; i < Math.min(defaultPage, getPageCount()); i++)
                mScrollY += pageHeight(i) + mSpacingPx;
            // Reset so the page is always reported after loading, even when it has the same index
            // as before.
            mCurrentPage = -1;
            updateCurrentPage();
            if (onLoad != null)
                onLoad.loadComplete(getPageCount());
        }
    }

    private void updateCurrentPage() {
        int page = 0;
        // The page is the first whose bottom edge, spacing included, lies below the scroll
        // position: with 1000 px pages and 10 px spacing, a scroll of 1500 passes the bottom at
        // 1010 and stops on page 1, whose bottom is at 2020.
        for (float bottom = 0; page < getPageCount(); page++)
            if (mScrollY < (bottom += pageHeight(page) + mSpacingPx))
                break;
        // Scrolling past the end would give getPageCount(), so the index is clamped; an empty
        // document gives -1 and nothing is reported.
        page = Math.min(page, getPageCount() - 1);
        if (page >= 0 && page != mCurrentPage) {
            mCurrentPage = page;
            if (mScrollHandle != null)
                mScrollHandle.setPage(page);
            if (mOnPageChange != null)
                mOnPageChange.onPageChanged(page, getPageCount());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Runs for every event, so dragging updates the page as it happens.
        updateCurrentPage();
        if (event.getActionMasked() != MotionEvent.ACTION_UP)
            return handled;
        // A finished touch counts as a click, and the event is then always consumed.
        performClick();
        return true;
    }
}
