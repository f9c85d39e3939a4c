package fourier.libpdf.listener;

/**
 * Told when the page at the top of a PDFView changes; page counts from 0.
 */
public interface OnPageChangeListener {

    /**
     * Called only when the index differs from the last one reported.
     */
    void onPageChanged(int page, int pageCount);
}
