/*
 * Shows the PDF of the active workbook in a PDFView once the fragment's layout exists.
 * onCreateView inflates the layout. onViewCreated looks up the PDFView, gets the active workbook
 * from the MiLABXWorkbookBuilder singleton and builds a MiLABXPDFConfig from its content path.
 * openDocument then loads that file into the view. openDocument reads the pdfView field, so it can
 * load only after onViewCreated has set that field.
 */
package fourier.milab.ui.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFConfig;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.File;

public class MiLABXPDFViewerFragment extends Fragment {

    /**
     * Stays null until onViewCreated runs, so openDocument needs the view to exist first.
     */
    PDFView pdfView;
    private MiLABXPDFConfig mConfig;

    /**
     * The arguments Bundle is created empty, so the fragment carries no start-up parameters.
     */
    public static MiLABXPDFViewerFragment newInstance() {
        MiLABXPDFViewerFragment fragment = new MiLABXPDFViewerFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_milabxpdf_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before openDocument is called, because openDocument dereferences this
        // field directly.
        pdfView = (PDFView) view.findViewById(R.id.pdfview);

        // When there is no active workbook the view stays empty and nothing is loaded.
        MiLABXDBHandler.Workbook workbook = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook();
        if (workbook != null) {
            try {
                // The second argument is 0 when the activity reports landscape and 1 otherwise.
                MiLABXPDFConfig pdfConfig = new MiLABXPDFConfig(workbook.book.content_path, AppUtils.isLandscape(getActivity()) ? 0 : 1);
                openDocument(pdfConfig);
            }catch(Exception e){

            }
        }
    }

    /**
     * Returns true once loading has been started and false if any exception is thrown on the way,
     * for example when pdfView is still null.
     */
    public boolean openDocument(MiLABXPDFConfig config) {
        try {

            File file = new File(config.getFilepath());
            pdfView.useBestQuality(true);
            // Loading runs through the PDFView builder: best quality is switched on first, then
            // the file is loaded with 10 units of spacing between pages.
            pdfView.fromFile(file)
                    .spacing(10)
                    .load();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
