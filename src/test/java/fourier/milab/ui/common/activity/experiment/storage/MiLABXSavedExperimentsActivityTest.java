/*
 * Robolectric tests that drive the saved-experiments screen through its real views and then check
 * the result in the screen, the database and the files on disk. Runs are stored first, either
 * through the lab screen's save button or directly with MiLABXDataHandler.Database.saveExperiment.
 * Each save is awaited through the FinishMIBSaveExperimentAsyncTask notification before the screen
 * is built with open. The helpers read card names from laid-out rows, pick actions from a card's
 * popup menu, confirm dialogs by button label and read names straight from the experiment table,
 * so what the screen shows can be compared with what is stored. Sensor tables are loaded before
 * each test, because the runs built by coolingRun need them.
 */
package fourier.milab.ui.common.activity.experiment.storage;

import static fourier.milab.ui.export.LabFilesTestSupport.DEGREES;
import static fourier.milab.ui.export.LabFilesTestSupport.KILOPASCALS;
import static fourier.milab.ui.export.LabFilesTestSupport.awaitNotification;
import static fourier.milab.ui.export.LabFilesTestSupport.coolingRun;
import static fourier.milab.ui.export.LabFilesTestSupport.loadSensorTables;
import static fourier.milab.ui.export.LabFilesTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A finished run named (keyboard's Done) and saved in the lab is listed in saved experiments by
 * that name, from where it opens in the lab again, where it can be renamed and deleted, and from
 * where it is attached to a workbook.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLABXSavedExperimentsActivityTest {

    /**
     * Application context used to build intents, look up strings and reach the latest popup window
     * through its shadow.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Blocks until temperature and pressure sensor info are available; coolingRun branches
        // read their names and units from these tables.
        loadSensorTables(app);
    }

    private MiLABXSavedExperimentsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // views so clicks and layout work on them.
        MiLABXSavedExperimentsActivity activity = Robolectric.buildActivity(MiLABXSavedExperimentsActivity.class, intent).setup().visible().get();
        // Runs work the activity posted to the main thread during start-up, so callers see its
        // finished state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> cards(MiLABXSavedExperimentsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_Experiments);
        // A RecyclerView creates its row views only after measure and layout, so without this the
        // list would have no children to read. The exact 1000 by 2000 pixel size gives room for
        // every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        // Reads the R.id.content text of each attached row in child order; rows that fall outside
        // the laid-out area would not be counted.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString());
        return names;
    }

    /**
     * Picks an action from the first card's menu; the menu lists every action but the blank one
     * it shows.
     */
    private void chooseFromFirstCard(MiLABXSavedExperimentsActivity activity, int action) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_Experiments);
        // The menu spinner of the top card only; every test here works on one card at a time.
        NiceSpinner menu = list.getChildAt(0).findViewById(R.id.spinner_Menu);
        menu.performClick();
        // Clicking the spinner shows its choices in a popup window, which the application shadow
        // hands back as the latest popup.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Per the method comment, action n sits at list position n - 1; deleteFirstCard passes 4,
        // which clicks position 3.
        items.performItemClick(null, action - 1, items.getAdapter().getItemId(action - 1));
        // Lets the item handler run, together with any dialog or list refresh it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first Button, in child order, whose
     * text matches label. It returns null when no button matches, so a caller that clicks the
     * result fails with a NullPointerException.
     */
    private static Button buttonLabelled(View root, String label) {
        // contentEquals compares against the button's CharSequence text, so styled text with the
        // same characters still matches.
        if (root instanceof Button && label.contentEquals(((Button) root).getText()))
            return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = buttonLabelled(((ViewGroup) root).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void deleteFirstCard(MiLABXSavedExperimentsActivity activity) {
        chooseFromFirstCard(activity, 4);
        // Action 4 opens a confirmation dialog, which is the most recent dialog Robolectric has
        // seen.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The yes button is found by its localized label within the dialog's decor view.
        buttonLabelled(confirm.getWindow().getDecorView(), app.getString(R.string.common_yes)).performClick();
        // Runs the deletion and the list refresh it posts before the caller looks at the cards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Reads the table directly, without the screen, so renames and deletions can be checked
        // where they are stored.
        Cursor cursor = MiLABXDataHandler.Database.getAllExperiments();
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            names.add(cursor.getString(cursor.getColumnIndex("_NAME")));
        // The cursor is closed before returning; the names are copied out first.
        cursor.close();
        return names;
    }

    @Test
    public void aRunNamedAndSavedInTheLabIsListedAndOpensThereAgain() throws Exception {
        // The run starts under a timestamp-style name. The card must later show the name typed in
        // the field, which shows that the typed name is the one saved.
        MiLABXDataHandler.AppData.setActiveExperiment(coolingRun("14.12.2026 10:12:21"));
        // The lab screen reads its mode from this extra as the ordinal of QS_NORMAL_MODE.
        Intent intent = new Intent(app, MiLABXQSMainActivity.class).putExtra("Mode", AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
        MiLABXQSMainActivity lab = Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().visible().get();
        EditText name = lab.findViewById(R.id.editText_ExperimentName);
        name.setText("Cooling water");
        // The Done editor action applies the typed name to the active run before the save.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Clicks save and waits until the background save posts its finishing notification.
        awaitNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                () -> lab.findViewById(R.id.imageButton_SaveExperiment).performClick());
        lab.findViewById(R.id.imageButton_LoadFromArchive).performClick();
        // The intent the lab started is captured and used to open the storage screen, so the
        // screen gets the same extras the lab sends.
        Intent storage = shadowOf(lab).getNextStartedActivity();
        // Replaces the active run with an empty one, so the checks below can only pass if the run
        // is loaded back from storage.
        MiLABXDataHandler.AppData.setActiveExperiment(new MiLABXExperiment());
        MiLABXSavedExperimentsActivity activity = open(storage);

        assertEquals(List.of("Cooling water"), cards(activity));
        // With one stored run, the empty-state layout stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_NoExperiments).getVisibility());

        RecyclerView list = activity.findViewById(R.id.recyclerView_Experiments);
        // Clicking a card opens that run in the lab. The screen then finishes with RESULT_OK.
        list.getChildAt(0).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MiLABXExperiment opened = MiLABXDataHandler.AppData.getActiveExperiment();
        // The run's data loads asynchronously, so this waits for one folder with two branches, the
        // first holding DEGREES.length (4) samples.
        waitFor(() -> opened.getFoldersCount() == 1 && opened.getFolderAtIndex(0).getDataBranches().size() == 2
                && opened.getFolderAtIndex(0).getBranchAtIndex(0).getData() != null
                && opened.getFolderAtIndex(0).getBranchAtIndex(0).getData().size() == DEGREES.length);
        // Compares the stored temperatures within 1e-4 of the values that were written.
        assertArrayEquals(DEGREES, opened.getFolderAtIndex(0).getBranchAtIndex(0).getData().selectY(0, DEGREES.length), 1e-4f);
        // the lab's name field shows the opened run's name
        assertEquals("Cooling water", opened.getExperimentNickName());
        // its lines carry the names they were saved with
        assertEquals("Temperature", opened.getFolderAtIndex(0).getBranchAtIndex(0).getBranchName(false));
    }

    @Test
    public void deletingASavedRunLeavesTheOtherWhole() throws Exception {
        // Each save is awaited on its own, so Kettle B is stored after Brine A.
        awaitNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                () -> MiLABXDataHandler.Database.saveExperiment(app, coolingRun("Brine A"), true));
        awaitNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                () -> MiLABXDataHandler.Database.saveExperiment(app, coolingRun("Kettle B"), true));
        MiLABXSavedExperimentsActivity activity = open(new Intent(app, MiLABXSavedExperimentsActivity.class));
        // The card list puts the newer run first: Kettle B, saved second, is at the top.
        assertEquals(List.of("Kettle B", "Brine A"), cards(activity));

        // Deletes the top card, Kettle B, leaving Brine A as the first and only card.
        deleteFirstCard(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView_Experiments);
        list.getChildAt(0).performClick();
        waitFor(activity::isFinishing);

        MiLABXExperiment opened = MiLABXDataHandler.AppData.getActiveExperiment();
        assertEquals("Brine A", opened.getExperimentName());
        // The remaining run still has both its branches after the other run was deleted.
        assertEquals(2, opened.getFolderAtIndex(0).getDataBranches().size());
        // The pressure branch is filled in asynchronously; this waits until all KILOPASCALS.length
        // samples are present.
        waitFor(() -> opened.getFolderAtIndex(0).getBranchAtIndex(1).getData().size() == KILOPASCALS.length);
    }

    @Test
    public void aSavedRunIsRenamedAndDeleted() throws Exception {
        awaitNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                () -> MiLABXDataHandler.Database.saveExperiment(app, coolingRun("Cooling water"), true));
        MiLABXSavedExperimentsActivity activity = open(new Intent(app, MiLABXSavedExperimentsActivity.class));

        // Action 2 on the card opens the rename dialog.
        chooseFromFirstCard(activity, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input_inputText)).setText("Ice bath");
        // input_create_b confirms the name typed into input_inputText.
        rename.findViewById(R.id.input_create_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The rename has to reach all three places: the card, the database row and the experiment
        // folder on disk.
        assertEquals(List.of("Ice bath"), cards(activity));
        assertEquals(List.of("Ice bath"), storedNames());
        assertTrue(MiLABXFilePersister.buildExperimentFolder("Ice bath", app).isDirectory());

        deleteFirstCard(activity);

        assertEquals(List.of(), cards(activity));
        assertEquals(List.of(), storedNames());
        // Any name gives a folder whose parent is the experiments directory; "probe" is used only
        // to get that parent. The renamed folder must be gone from it.
        File experiments = new File(MiLABXFilePersister.buildExperimentFolder("probe", app).getParentFile(), "Ice bath");
        assertTrue(!experiments.exists());
    }

    @Test
    public void aSavedRunIsAttachedToTheWorkbookBeingWritten() throws Exception {
        awaitNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                () -> MiLABXDataHandler.Database.saveExperiment(app, coolingRun("Cooling water"), true));
        // Attaching writes into the active workbook's setup, so a workbook and a setup are created
        // first.
        MiLABXWorkbookBuilder.getInstance().createANewWorkbook("Cooling");
        MiLABXWorkbookBuilder.getInstance().addSetup(app.getResources(), new MiLABXDBHandler.WorkbookSetup());
        // These two extras open the screen in attach mode, where, per the comment below, the card
        // menu has only one action.
        Intent attach = new Intent(app, MiLABXSavedExperimentsActivity.class)
                .putExtra(AppUtils.EXTRA_QS_STORE, 2).putExtra(AppUtils.EXTRA_WB_ATTACH_MIB, 2);
        MiLABXSavedExperimentsActivity activity = open(attach);

        // the card menu offers only attaching
        chooseFromFirstCard(activity, 1);
        // Attaching ends the screen; waiting on isFinishing covers the asynchronous write.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The active setup now records where the attached MIB file was written; that file must
        // have the .mib extension and hold data.
        File mib = new File(MiLABXWorkbookBuilder.getInstance().getActiveSetup().mib_file_path);
        assertTrue(mib.getName().endsWith(".mib"));
        assertTrue(mib.length() > 0);
        // The workbook builder is a shared instance, so the active workbook is cleared to keep it
        // out of later tests in the same process.
        MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(null);
    }
}
