package fourier.milab.ui.quickstart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.StandInLab;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.quickstart.views.MiLABXAutoFitTextureView;
import fourier.milab.ui.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class MiLABXCameraFragmentTest {

    // Stays null when a test fails before connecting, which is why unplug checks it.
    private StandInLab lab;

    @After
    public void unplug() {
        if (lab != null)
            lab.unplug();
    }

    @Test
    public void theCameraRecordsDuringARunAndPlaybackMovesTheGraphsHighlight() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The camera pane needs the camera permission granted and a camera described under id 0,
        // here facing back and turned 90 degrees.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        lab = new StandInLab();
        // The reading function gives 2000 whatever t is, so every sample from this sensor is the
        // same.
        lab.logger.sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        // Returns only after the logger's first status reached the app.
        lab.connect();

        MiLABXQSMainActivity host = Robolectric.buildActivity(MiLABXQSMainActivity.class).setup().get();
        // The same sensor is selected in the app so the run records it.
        LoggerEventHandler.sharedInstance().selectSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 1, 0, 0);
        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_10_PER_SECOND);
        // A long duration, so the run ends only when the test stops it at 419.
        ExperimentSharedPreferences.sharedInstance().setDuration(600);
        host.findViewById(R.id.imageButton_Camera).performClick();
        MiLABXCameraFragment camera = pane(host, MiLABXCameraFragment.class);
        // the preview surface comes with hardware drawing, which the test stands in for
        MiLABXAutoFitTextureView preview = camera.requireView().findViewById(R.id.surface_view);
        // A SurfaceTexture made in the test stands in for the one hardware drawing would give the
        // preview.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        // Calls the preview's listener as the system would once the surface exists, at 640 by 480.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        // the graph keeps a share of the page beside the preview
        MiLABXQSContentFragment page = (MiLABXQSContentFragment) camera.getParentFragment();
        assertTrue("preview " + preview.getHeight(), preview.getHeight() > 0);
        assertTrue("graph " + page.layoutManager.getChartView().getHeight(), page.layoutManager.getChartView().getHeight() > 0);

        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        View recording = camera.requireView().findViewById(R.id.imageButton_RecordingCamera);
        // The recording indicator appears only after the run has started, so it is polled for up
        // to 10 s.
        assertTrue("not recording", Pump.until(() -> recording.getVisibility() == View.VISIBLE, 10000));
        // what the recorder writes, which the stand-in recorder doesn't
        File film = AppUtils.getOutputMediaFile(host, 0);
        try (FileOutputStream out = new FileOutputStream(film)) {
            // 64 zero bytes give the film file some content at the expected path.
            out.write(new byte[64]);
        }

        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        // Stopping is asynchronous, so the test polls until the active experiment is no longer
        // running.
        assertTrue("run not stopped", Pump.until(() -> !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning(), 10000));
        MiLABXDataFolder run = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(0);
        assertTrue(run.getHasVideo());
        // The run keeps the path from getOutputMediaFile(host, 0), the file written above.
        assertEquals(film.getAbsolutePath(), run.getVideoPath());

        // the page now plays the film back; dragging its seek bar to 3 s moves the graph's cursor
        MiLABXPlaybackFragment playback = pane(host, MiLABXPlaybackFragment.class);
        assertNotNull(playback);
        // Gives the playback pane time to set up before it is touched.
        Pump.forMillis(100);
        // a tap on the film shows its controls
        View video = playback.requireView().findViewById(R.id.videoView);
        // Window coordinates of the film view, used to tap its centre through the decor view so
        // the touch takes the normal dispatch path.
        int[] at = new int[2];
        video.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + video.getWidth() / 2f, at[1] + video.getHeight() / 2f, 0));
        assertEquals("video " + video.getHeight(), View.VISIBLE, playback.requireView().findViewById(R.id.libui_video_panel).getVisibility());
        SeekBar seekBar = playback.requireView().findViewById(R.id.libui_video_seek);
        // Calls the seek bar's listener in the order a drag gives: start, a user change to 3,
        // stop.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Runs what the seek posted to the graph before its highlight is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The highlighted x must be exactly 3, the seek bar's progress.
        assertEquals(3f, page.layoutManager.getChartFragment().mChart.mSyncHighlighted.getX(), 0f);
    }

    private static <T extends Fragment> T pane(MiLABXQSMainActivity host, Class<T> type) {
        // Commits pending fragment changes so the search sees the panes just added.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : host.getSupportFragmentManager().getFragments())
            if (page instanceof MiLABXQSContentFragment)
                for (Fragment child : page.getChildFragmentManager().getFragments())
                    if (type.isInstance(child))
                        return type.cast(child);
        // Returns null when no content page holds a fragment of that type.
        return null;
    }
}
