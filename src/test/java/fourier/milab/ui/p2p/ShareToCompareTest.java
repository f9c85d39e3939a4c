/*
 * Robolectric tests of share-to-compare. The lab sends its active run to a StandInPeer over BLE
 * and loads the run the peer sends back into the experiment for comparison. theirRun exports a
 * copy of a cooling run to get the peer's payload bytes. The compare helper registers and
 * advertises the peer, opens the lab, walks the share wizard by view ids and visible text, and
 * returns the experiment carried by the load-finished notification. Tests then check the header
 * the peer received, the branch that came back, how P2PSessionHandler reassembles split packets,
 * recolouring from the legend, and the wizard surviving recreation.
 */
package fourier.milab.ui.p2p;

import static fourier.milab.ui.export.LabFilesTestSupport.DEGREES;
import static fourier.milab.ui.export.LabFilesTestSupport.TIMES;
import static fourier.milab.ui.export.LabFilesTestSupport.awaitNotification;
import static fourier.milab.ui.export.LabFilesTestSupport.coolingRun;
import static fourier.milab.ui.export.LabFilesTestSupport.loadSensorTables;
import static fourier.milab.ui.export.LabFilesTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.LineDataSet;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Share to compare: the lab sends a run to a nearby phone over BLE, and the run that phone sends
 * back is added for comparison.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToCompareTest {

    /**
     * MiLABXFilePersister.exportOptions is static and theirRun changes it. Putting 0x3 back keeps
     * that change from reaching other tests run in the same process.
     */
    @After
    public void tearDown() {
        MiLABXFilePersister.exportOptions = 0x3;
    }

    /**
     * The other phone's run, exported by the app there as its share-to-compare dialog does.
     */
    private static byte[] theirRun() throws Exception {
        // The copy's branch share group and the experiment's name both become "Group B". The tests
        // read that group back from the branch the lab receives, telling it apart from our "Group
        // A".
        MiLABXExperiment theirs = MiLABXExperiment.copyExperiment(coolingRun("Dana's run"), new int[]{0});
        theirs.getFolderAtIndex(0).getBranchAtIndex(0).setShareGroupName("Group B");
        theirs.setExperimentName("Group B");
        theirs.setIsShareToCompare(true);
        MiLABXFilePersister.exportOptions = 0x1;
        // awaitNotification runs the export and waits for the finish-share notification, whose
        // object is an Intent. The payload is the file at the path of the first Uri in its
        // EXTRA_STREAM list.
        Intent exported = awaitNotification(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), Intent.class,
                () -> MiLABXDataHandler.Database.prepareForExport(theirs));
        return Files.readAllBytes(new File(exported.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath()).toPath());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. It returns
     * null when none matches. contentEquals compares against any CharSequence, so styled text
     * still matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Returns null both when the id is absent and when the view is present but not shown. This
     * lets waitFor poll until a wizard page is actually on screen, not merely inflated.
     */
    private static View shown(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /**
     * Set by the compare helper so that tests can inspect what the peer received, our experiment
     * and the running activity afterwards.
     */
    private StandInPeer peer;
    private MiLABXExperiment ours;
    private MiLABXQSMainActivity lab;

    /**
     * Opens the lab on our run, shares it with the nearby phone from the graph's share button and
     * returns the run that phone sends back.
     */
    private MiLABXExperiment compareWithDanasPhone() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        loadSensorTables(app);
        // Scanning needs these permissions granted and the default adapter enabled before the
        // wizard looks for nearby devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        peer = new StandInPeer("00:11:22:33:AA:BB", "Dana's phone", theirRun(), "Group B",
                new P2PDataHeaderMessage.P2PSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), 0, 0, 0).makeJson());
        // The peer must advertise before the wizard scans, or its name never appears in the device
        // list.
        peer.advertise();

        ours = coolingRun("Cooling water");
        MiLABXDataHandler.AppData.setActiveExperiment(ours);
        Intent intent = new Intent(app, MiLABXQSMainActivity.class).putExtra("Mode", AppUtils.EnumAppState.QS_LOCAL_STORAGE_MODE.ordinal());
        lab = Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().visible().get();

        // the graph's share button
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartShareToComparePlot.toString(), 0);
        waitFor(() -> lab.getSupportFragmentManager().findFragmentByTag("ShareToCompareDialog") != null);
        // A dialog's views live in its own window, not the activity's tree, so searches start from
        // the dialog window's decor view.
        View wizard = ((DialogFragment) lab.getSupportFragmentManager().findFragmentByTag("ShareToCompareDialog")).getDialog().getWindow().getDecorView();

        // The wizard's first page takes our group name, and create moves on to the page with the
        // nearby-devices button.
        waitFor(() -> shown(wizard, R.id.input_inputText) != null);
        ((EditText) shown(wizard, R.id.input_inputText)).setText("Group A");
        shown(wizard, R.id.input_create_b).performClick();
        waitFor(() -> shown(wizard, R.id.nearby_devices_btn) != null);
        shown(wizard, R.id.nearby_devices_btn).performClick();

        // the nearby phone is listed by the name it announces
        waitFor(() -> find(wizard, "Dana's phone") != null);
        // The click goes to the name's parent, the list row. The exchange runs inside
        // awaitNotification, which returns the experiment posted when the compared run has loaded.
        return awaitNotification(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), MiLABXExperiment.class,
                () -> ((View) find(wizard, "Dana's phone").getParent()).performClick());
    }

    @Test
    public void aRunGoesToTheNearbyPhoneAndItsRunComesBackForComparison() throws Exception {
        MiLABXExperiment compared = compareWithDanasPhone();

        // The last header the peer received belongs to our run. Its "extra" object carries our
        // group name and a "Sensors" object with the sensor id.
        JSONObject sent = peer.receivedHeaders.get(peer.receivedHeaders.size() - 1).getJSONObject("extra");
        assertEquals("Group A", sent.getString("GroupName"));
        assertEquals(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), sent.getJSONObject("Sensors").getInt("id"));
        assertTrue(peer.receivedRun.length > 0);

        MiLABXDataBranch theirs = compared.getFolderAtIndex(0).getBranchAtIndex(0);
        assertEquals("Group B", theirs.getShareGroupName());
        assertArrayEquals(DEGREES, theirs.getData().selectY(0, TIMES.length), 1e-4f);
        // Our run is the experiment's last folder. The received branch is added to that folder,
        // while our own first branch keeps "Group A".
        MiLABXDataFolder ourRun = ours.getFolderAtIndex(ours.getFoldersCount() - 1);
        assertTrue(ourRun.getDataBranches().contains(theirs));
        assertEquals("Group A", ourRun.getBranchAtIndex(0).getShareGroupName());
    }

    /**
     * The other phone's run comes in three packets, the last of which also carries the frame
     * that follows it (its public name): the run is taken whole and the name after it is read.
     */
    @Test
    public void aFrameThatFollowsTheRunInTheSamePacketIsReadToo() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        loadSensorTables(app);
        byte[] run = theirRun();
        // The run header announces the payload's length, run.length, so the receiver knows where
        // the run ends and the next frame begins.
        byte[] runHeader = new P2PDataHeaderMessage("peer-run", "sha256", run.length,
                new P2PDataHeaderMessage.ExtraP2PData("Group B", "Dana's phone",
                        new P2PDataHeaderMessage.P2PSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), 0, 0, 0).makeJson()).makeJson())
                .makeJson().toString().getBytes(StandardCharsets.UTF_8);
        byte[] nameHeader = new P2PDataHeaderMessage("peer-name", "pubkey", 0,
                new P2PDataHeaderMessage.ExtraP2PData("", "Dana's phone", null).makeJson())
                .makeJson().toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] header : new byte[][]{runHeader, nameHeader}) {
            // Each frame is the byte 1, then the header length as two big-endian bytes, then the
            // header, and for the run header the run bytes. A 300-byte header, for example, is
            // prefixed 1, 1, 44, since 300 = 1 × 256 + 44. The length field only holds values up
            // to 65535.
            stream.write(new byte[]{1, (byte) (header.length >> 8), (byte) header.length});
            stream.write(header);
            if (header == runHeader)
                stream.write(run);
        }
        byte[] bytes = stream.toByteArray();
        // start is where the run bytes begin, after the 3 prefix bytes and the header. With a
        // 200-byte header and a 900-byte run, start is 203 and the cuts fall at 0, 503, 803 and
        // the end. The last slice then holds the run's final third plus the whole name frame.
        int start = 3 + runHeader.length;
        int[] packets = {0, start + run.length / 3, start + 2 * run.length / 3, bytes.length};

        MiLABXDataHandler.AppData.setActiveExperiment(coolingRun("Cooling water"));
        BluetoothDevice danasPhone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        P2PSessionHandler session = new P2PSessionHandler(app, danasPhone);
        List<String> names = new ArrayList<>();
        // Collects every name the session reports, so the final check proves the trailing name
        // frame was read exactly once.
        session.setListener((device, name) -> names.add(name));
        MiLABXExperiment compared = awaitNotification(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), MiLABXExperiment.class, () -> {
            // Slices go to handleData one at a time and in order, as separate BLE packets would,
            // all inside awaitNotification.
            for (int i = 0; i + 1 < packets.length; i++)
                session.handleData(Arrays.copyOfRange(bytes, packets[i], packets[i + 1]));
        });

        MiLABXDataBranch theirs = compared.getFolderAtIndex(0).getBranchAtIndex(0);
        assertEquals("Group B", theirs.getShareGroupName());
        assertArrayEquals(DEGREES, theirs.getData().selectY(0, TIMES.length), 1e-4f);
        assertEquals(Arrays.asList("Dana's phone"), names);
    }

    @Test
    public void inCompareModeTheLegendsGroupColourPickerRecoloursItsLine() throws Exception {
        compareWithDanasPhone();
        View screen = lab.getWindow().getDecorView();
        waitFor(() -> shown(screen, R.id.branch_name_btn) != null);
        // Our line is the first branch of our run, the last folder. Its colour is saved so the
        // wait below can detect a change.
        LineDataSet ourLine = ours.getFolderAtIndex(ours.getFoldersCount() - 1).getBranchAtIndex(0).getData().getLineDataSet();
        int before = ourLine.getColor();

        shown(screen, R.id.branch_name_btn).performClick();
        waitFor(() -> lab.getSupportFragmentManager().findFragmentByTag("fourier.libui.colorpicker.ColorPickerDialog") != null);
        AlertDialog picker = (AlertDialog) ((DialogFragment) lab.getSupportFragmentManager().findFragmentByTag("fourier.libui.colorpicker.ColorPickerDialog")).getDialog();
        // a touch in the picker's colour square, then OK
        View square = ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down time and event time are both 0. Each event is recycled once dispatched, because
            // obtain takes it from a shared pool.
            MotionEvent event = MotionEvent.obtain(0, 0, action, square.getWidth() * 0.2f, square.getHeight() * 0.2f, 0);
            square.dispatchTouchEvent(event);
            event.recycle();
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ourLine.getColor() != before);
    }

    /**
     * The lab is recreated (a rotation) while the share wizard is open: the wizard and its page
     * come back.
     */
    @Test
    public void theShareWizardComesBackAfterARotation() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        loadSensorTables(app);
        MiLABXDataHandler.AppData.setActiveExperiment(coolingRun("Cooling water"));
        Intent intent = new Intent(app, MiLABXQSMainActivity.class).putExtra("Mode", AppUtils.EnumAppState.QS_LOCAL_STORAGE_MODE.ordinal());
        ActivityController<MiLABXQSMainActivity> controller = Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().visible();
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartShareToComparePlot.toString(), 0);
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("ShareToCompareDialog") != null);

        // recreate destroys the activity and builds a new one. The dialog fragment must therefore
        // be looked up again through controller.get(), not through the old activity.
        controller.recreate();

        DialogFragment wizard = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ShareToCompareDialog");
        View page = wizard.getDialog().getWindow().getDecorView();
        waitFor(() -> shown(page, R.id.input_inputText) != null);
    }
}
