package fourier.milab.ui.common.activity.print;

import android.os.Bundle;

import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;

/**
 * The lab's print screen: holds the print dialog for the run (data folder) named by
 * EXTRA_FOLDER_ID of the active experiment.
 */
public class MiLABXPrintActivity extends MiLABXBaseActivity {

    public static final String EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_print);

        // Added only on the first creation. After recreation the fragment manager restores the
        // fragment, and replacing it again would drop its state.
        if (savedInstanceState == null) {
            // With no extra given, the first run (index 0) is printed.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_dialog_print, MiLABXPrintDialogFragment.newInstance(getIntent().getIntExtra(EXTRA_FOLDER_ID, 0)))
                    .commit();
        }
    }
}
