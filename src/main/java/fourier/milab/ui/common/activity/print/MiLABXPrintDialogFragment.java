/*
 * Lets the user choose what of one run to print and starts the print job. onViewCreated reads the
 * run's sample count and the PDF's page count, fills the fields with full ranges and registers two
 * observers on the app's notification center. print checks the ranges, shows the progress overlay
 * and runs PrintHandler.printExperiment on the fragment's PrintExecutor. The outcome arrives as
 * the PrintExperimentSucceeded or PrintExperimentFailed notification, whose observers move to the
 * UI thread, hide the progress and either hand the file path to PrintHandler.printFile or show a
 * toast.
 */
package fourier.milab.ui.common.activity.print;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.databinding.FragmentMilabxPrintDialogBinding;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.utils.Print.PrintExecutor;
import fourier.milab.ui.utils.Print.PrintHandler;
import fourier.milab.ui.utils.Print.PrintPDFGenerator;

import java.util.Observer;

/**
 * The print options of one run: its graph (the chart fragment the lab handed to the data
 * manager), table rows from/to of its measurements, its notes and pages from/to of the
 * experiment's PDF. OK builds the PDF on the print executor and hands it to the print service.
 */
public class MiLABXPrintDialogFragment extends Fragment {

    private static final String ARG_FOLDER_ID = "folder_id";

    /**
     * One executor per fragment instance, shut down in onDestroy, so print jobs run off the UI
     * thread.
     */
    private final PrintExecutor mPrintExecutor = new PrintExecutor();
    private FragmentMilabxPrintDialogBinding mBinding;
    /**
     * Zero-based index of the run among the active experiment's folders; the title shows it plus
     * one.
     */
    private int mFolderIndex;
    /**
     * Upper bounds for the row and page ranges, fixed when the view is created.
     */
    private int mMeasurementsCount;
    private int mPdfPagesCount;

    // The screen stays open: the print service reads the file through this activity until its job ends.
    private final Observer mObserver_PrintExperimentSucceeded = (observable, data) -> runOnUiThread(() -> {
        showProgress(false);
        // data carries the generated file's path as a String.
        PrintHandler.printFile(requireActivity(), (String) data);
    });

    /**
     * data is not read here; every failure shows the same toast.
     */
    private final Observer mObserver_PrintExperimentFailed = (observable, data) -> runOnUiThread(() -> {
        showProgress(false);
        Toast.makeText(requireActivity(), R.string.print_failed, Toast.LENGTH_LONG).show();
    });

    public static MiLABXPrintDialogFragment newInstance(int folderIndex) {
        MiLABXPrintDialogFragment fragment = new MiLABXPrintDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FOLDER_ID, folderIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentMilabxPrintDialogBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the fragment was created without newInstance.
        mFolderIndex = requireArguments().getInt(ARG_FOLDER_ID);
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // Precondition: there is an active experiment, and it has a folder at this index.
        MiLABXDataFolder folder = experiment.getFolderAtIndex(mFolderIndex);

        // the table rows are the first branch's samples, the pages those of the PDF pane's file
        mMeasurementsCount = folder.getDataBranches().isEmpty() ? 0 : folder.getBranchAtIndex(0).getSensorData().size();
        // A null or empty path means no PDF: the page count becomes 0 and the page fields read 1
        // to 0.
        boolean hasPdf = experiment.getPdfPath() != null && !experiment.getPdfPath().isEmpty();
        mPdfPagesCount = hasPdf ? PrintPDFGenerator.getPdfNumberOfPages(experiment.getPdfPath()) : 0;

        mBinding.printTitle.setText(getString(R.string.lbl_print) + ": " + experiment.getExperimentNickName()
                + ", " + getString(R.string.app_run) + " " + (mFolderIndex + 1));
        mBinding.printMeasurementNumberTv.setText(String.valueOf(mMeasurementsCount));
        mBinding.printTableFromEt.setText("1");
        mBinding.printTableToEt.setText(String.valueOf(mMeasurementsCount));
        // Table printing starts checked only when there are samples. With 0 samples any range
        // fails, since a start of at least 1 is more than 0.
        mBinding.printTableCheckbox.setChecked(mMeasurementsCount > 0);
        mBinding.printPagesNumberTv.setText(String.valueOf(mPdfPagesCount));
        mBinding.printPdfFromEt.setText("1");
        mBinding.printPdfToEt.setText(String.valueOf(mPdfPagesCount));

        mBinding.printOkBtn.setOnClickListener(v -> print());
        mBinding.printCancelBtn.setOnClickListener(v -> requireActivity().finish());

        // Added for each view and removed in onDestroyView, so notifications stop reaching a view
        // that is gone.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.PrintExperimentSucceeded.toString(), mObserver_PrintExperimentSucceeded);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.PrintExperimentFailed.toString(), mObserver_PrintExperimentFailed);
    }

    @Override
    public void onDestroyView() {
        // Removed before mBinding is cleared. A callback that is already queued is dropped by
        // runOnUiThread's mBinding check.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.PrintExperimentSucceeded.toString(), mObserver_PrintExperimentSucceeded);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.PrintExperimentFailed.toString(), mObserver_PrintExperimentFailed);
        super.onDestroyView();
        mBinding = null;
    }

    @Override
    public void onDestroy() {
        // Tied to the fragment rather than the view, since the executor field lives as long as the
        // fragment instance.
        mPrintExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Turns the choices into printExperiment's arguments: table rows 1-based (0, 0 leaves the
     * table out), PDF pages 1-based (-1, -1 copies none). A range outside 1 to the count, or one
     * that ends before it starts, is refused.
     */
    void print() {
        // With the box checked, fields 2 and 10 and 25 samples give {2, 10}, while fields 0 and 5
        // give null and stop the print.
        int[] rows = mBinding.printTableCheckbox.isChecked() ? range(mBinding.printTableFromEt, mBinding.printTableToEt, mMeasurementsCount) : new int[]{0, 0};
        int[] pages = mBinding.printPdfCheckbox.isChecked() ? range(mBinding.printPdfFromEt, mBinding.printPdfToEt, mPdfPagesCount) : new int[]{-1, -1};
        if (rows == null || pages == null) {
            Toast.makeText(requireActivity(), R.string.common_wrong_input_value, Toast.LENGTH_LONG).show();
            return;
        }
        // The overlay stays up until one of the two notifications arrives.
        showProgress(true);
        // Everything the job needs is read here on the UI thread, so the background task touches
        // no views or bindings.
        Activity activity = requireActivity();
        MiLABXChartFragment chartFragment = MiLABXDataManager.sharedInstance().getPrintChartFragment();
        boolean graph = mBinding.printGraphCheckbox.isChecked();
        boolean notes = mBinding.printNotesCheckbox.isChecked();
        int folderIndex = mFolderIndex;
        mPrintExecutor.executeTask(() -> PrintHandler.printExperiment(activity, folderIndex, rows[0], rows[1], graph,
                chartFragment, true, pages[0], pages[1], notes));
    }

    /**
     * The range typed in the two fields, or null when it is outside 1 to the count or ends before
     * it starts.
     */
    static int[] range(EditText fromField, EditText toField, int count) {
        // An empty or non-numeric field reads as -1, which fails the from >= 1 test.
        int from = number(fromField), to = number(toField);
        // Both ends are inclusive. With a count of 10, 1 to 10 passes, but 3 to 2 and 1 to 11 do
        // not.
        return from >= 1 && from <= to && to <= count ? new int[]{from, to} : null;
    }

    static int number(EditText editText) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    void showProgress(boolean show) {
        // Called from posted callbacks that can outlive the view, hence the binding check.
        if (mBinding == null)
            return;
        mBinding.printProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // Disabling OK while busy keeps a second job from being queued on the executor.
        mBinding.printOkBtn.setEnabled(!show);
    }

    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> {
                // Checked when the action runs, not when it is posted, because the view can be
                // destroyed in between.
                if (mBinding != null)
                    action.run();
            });
    }
}
