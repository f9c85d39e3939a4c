package fourier.milab.ui.common.activity.experiment.storage;

import static fourier.milab.ui.export.LabFilesTestSupport.awaitNotification;
import static fourier.milab.ui.export.LabFilesTestSupport.coolingRun;
import static fourier.milab.ui.export.LabFilesTestSupport.loadSensorTables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import fourier.milab.ui.export.mib.MiLABXFilePersister;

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
 * A finished run saved from the lab is listed in saved experiments, where it can be renamed and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLABXSavedExperimentsActivityTest {

    private Application app;

    @Before
    public void saveARun() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        loadSensorTables(app);
        awaitNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                () -> MiLABXDataHandler.Database.saveExperiment(app, coolingRun("Cooling water"), true));
    }

    private MiLABXSavedExperimentsActivity open() {
        MiLABXSavedExperimentsActivity activity = Robolectric.buildActivity(MiLABXSavedExperimentsActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> cards(MiLABXSavedExperimentsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView_Experiments);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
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
        NiceSpinner menu = list.getChildAt(0).findViewById(R.id.spinner_Menu);
        menu.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        items.performItemClick(null, action - 1, items.getAdapter().getItemId(action - 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button buttonLabelled(View root, String label) {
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

    private static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = MiLABXDataHandler.Database.getAllExperiments();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            names.add(cursor.getString(cursor.getColumnIndex("_NAME")));
        cursor.close();
        return names;
    }

    @Test
    public void aSavedRunIsListed() {
        MiLABXSavedExperimentsActivity activity = open();

        assertEquals(List.of("Cooling water"), cards(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_NoExperiments).getVisibility());
    }

    @Test
    public void aSavedRunIsRenamedAndDeleted() {
        MiLABXSavedExperimentsActivity activity = open();

        chooseFromFirstCard(activity, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input_inputText)).setText("Ice bath");
        rename.findViewById(R.id.input_create_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Ice bath"), cards(activity));
        assertEquals(List.of("Ice bath"), storedNames());
        assertTrue(MiLABXFilePersister.buildExperimentFolder("Ice bath", app).isDirectory());

        chooseFromFirstCard(activity, 4);
        Dialog confirm = ShadowDialog.getLatestDialog();
        buttonLabelled(confirm.getWindow().getDecorView(), app.getString(R.string.common_yes)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), cards(activity));
        assertEquals(List.of(), storedNames());
        File experiments = new File(MiLABXFilePersister.buildExperimentFolder("probe", app).getParentFile(), "Ice bath");
        assertTrue(!experiments.exists());
    }
}
