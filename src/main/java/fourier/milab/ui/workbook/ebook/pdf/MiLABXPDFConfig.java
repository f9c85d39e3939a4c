package fourier.milab.ui.workbook.ebook.pdf;

/**
 * What a PDF pane is to open: the file and the orientation it is shown in (0 landscape, 1 portrait).
 */
public class MiLABXPDFConfig {

    private final String mFilepath;
    private final int mOrientation;

    /**
     * The orientation is stored as given; nothing here checks that it is 0 or 1.
     */
    public MiLABXPDFConfig(String filepath, int orientation) {
        mFilepath = filepath;
        mOrientation = orientation;
    }

    public String getFilepath() {
        return mFilepath;
    }
}
