/*
 * Shows a PDF file in a pager, one rendered bitmap per page, with the file path and swipe
 * direction passed in the launching intent. The nested Builder gathers both values and starts the
 * activity. onCreate opens the file with the platform PdfRenderer and takes the page count from
 * it. If opening fails, it takes the count from PrintPDFGenerator instead. PagesAdapter then asks
 * renderPage for each page as the pager builds it. The renderer and its file descriptor are held
 * from onCreate until onDestroy closes them.
 */
package fourier.milab.ui.workbook.ebook.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.utils.Print.PrintPDFGenerator;

import java.io.File;

/**
 * Screen that shows a PDF file page by page. Opened through its builder:
 * {@code MiLABXPDFView.with(context).fromfilepath(path).swipeHorizontal(false).start()}.
 */
public class MiLABXPDFView extends MiLABXBaseActivity {

    /**
     * Builder.start writes the extras under these keys and onCreate reads them back under the same
     * keys.
     */
    static final String EXTRA_PDF_FILE_PATH = "EXTRA_PDF_FILE_PATH";
    static final String EXTRA_PDF_SWIPE_HORIZONTAL = "EXTRA_PDF_SWIPE_HORIZONTAL";

    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mFileDescriptor;
    private int mPageCount;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private String mFilePath;
        /**
         * Defaults to true, the same default onCreate uses when the extra is absent, so a builder
         * without swipeHorizontal gives a sideways pager.
         */
        private boolean mSwipeHorizontal = true;

        Builder(Context context) {
            mContext = context;
        }

        public Builder fromfilepath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public Builder swipeHorizontal(boolean swipeHorizontal) {
            mSwipeHorizontal = swipeHorizontal;
            return this;
        }

        public void start() {
            Intent intent = new Intent(mContext, MiLABXPDFView.class);
            intent.putExtra(EXTRA_PDF_FILE_PATH, mFilePath);
            intent.putExtra(EXTRA_PDF_SWIPE_HORIZONTAL, mSwipeHorizontal);
            // A context that is not an Activity, such as the application, can only start an
            // activity with FLAG_ACTIVITY_NEW_TASK; without it the platform throws.
            if (!(mContext instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // The given base context is not used; resources resolve through the application instance
        // set to the selected language.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_user_guide);

        String filePath = getIntent().getStringExtra(EXTRA_PDF_FILE_PATH);
        boolean swipeHorizontal = getIntent().getBooleanExtra(EXTRA_PDF_SWIPE_HORIZONTAL, true);
        File file = filePath == null ? null : new File(filePath);
        // A null path or a missing file closes the screen at once, and the return keeps the rest
        // of setup from running without a file.
        if (file == null || !file.exists()) {
            finish();
            return;
        }

        // The pages are drawn by the platform renderer; where it cannot open the file, the pages
        // are counted from the file itself and shown blank.
        try {
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
            mPageCount = mRenderer.getPageCount();
        } catch (Throwable e) {
            // mFileDescriptor may already be open when the renderer fails; it stays set so that
            // onDestroy still closes it.
            mRenderer = null;
            mPageCount = PrintPDFGenerator.getPdfNumberOfPages(filePath);
        }

        findViewById(R.id.contenPdfViewer).setVisibility(View.GONE);
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.home).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.app_name)).setText(getString(R.string.pdf_view_title, file.getName(), mPageCount));

        MiLABXPDFViewPager pager = findViewById(R.id.pdfviewfpager);
        // The builder's flag is inverted here: swipeHorizontal false gives a vertical pager.
        pager.setVertical(!swipeHorizontal);
        pager.setAdapter(new PagesAdapter());
    }

    @Override
    protected void onDestroy() {
        try {
            // The renderer is closed before the descriptor it reads from; a failure is only
            // printed, so super.onDestroy still runs.
            if (mRenderer != null)
                mRenderer.close();
            if (mFileDescriptor != null)
                mFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Draws one page at the width of the screen; null when the page can't be drawn.
     */
    private Bitmap renderPage(int index) {
        if (mRenderer == null)
            return null;
        // try-with-resources closes the page before returning, and this matters because
        // PdfRenderer allows only one open page at a time.
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            // Keeps the page's aspect ratio at screen width: width 1080 on a 612 by 792 page gives
            // 1080*792/612 = 1397 after integer division. The Math.max calls guard against a zero
            // width or height.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Page areas the renderer leaves undrawn show white instead of transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Comes from the renderer, or from the fallback count when the renderer could not open
            // the file.
            return mPageCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.content_pdf_page, container, false);
            MiLABXPDFZoomImageView image = pageView.findViewById(R.id.image);
            // Runs on the main thread as the pager builds each page; a null bitmap leaves that
            // page's image empty.
            Bitmap bitmap = renderPage(position);
            if (bitmap != null)
                image.setImageBitmap(bitmap);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object instantiateItem returns is the page view itself, so it can be cast back
            // here and compared by identity in isViewFromObject.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
