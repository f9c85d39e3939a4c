package fourier.libpdf.listener;

/**
 * Told once a PDFView has opened its document, with the number of pages.
 */
public interface OnLoadCompleteListener {

    /**
     * nbPages is the document's page count as the view reports it.
     */
    void loadComplete(int nbPages);
}
