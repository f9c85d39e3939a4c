package fourier.libpdf;

/**
 * The link handler of a PDFView: the object that answers the links of its document. This version
 * keeps the view it serves.
 */
public class DefaultLinkHandler {

    /**
     * Kept so subclasses can reach the view whose links they answer.
     */
    protected final PDFView pdfView;

    public DefaultLinkHandler(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}
