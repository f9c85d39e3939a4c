/*
 * Opens a PDF through the inherited viewer: openPdfFile wraps the path in a MiLABXPDFConfig,
 * remembers the path and passes the config to openDocument, while the accessors read or replace
 * the remembered path.
 */
package fourier.milab.ui.quickstart.fragment;

import android.os.Bundle;

import fourier.milab.ui.common.fragment.MiLABXPDFViewerFragment;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFConfig;

public class MiLABXQAPDFViewerFragment extends MiLABXPDFViewerFragment {

    /**
     * Empty until openPdfFile or setmPath sets it; setmPath changes only the stored string and
     * opens nothing.
     */
    private String mPath = "";

    public static MiLABXQAPDFViewerFragment newInstance(int index) {
        Bundle args = new Bundle();

        MiLABXQAPDFViewerFragment fragment = new MiLABXQAPDFViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    MiLABXPDFConfig config1 ;

    public void openPdfFile(String path) {
        config1 = new MiLABXPDFConfig(path, 0);
        mPath = path;
        openDocument(config1);
    }

    public String getmPath() {
        return mPath;
    }

    public void setmPath(String mPath) {
        this.mPath = mPath;
    }

}
