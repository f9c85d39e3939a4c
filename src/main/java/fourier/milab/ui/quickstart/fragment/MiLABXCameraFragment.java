/*
 * Drives the device camera through the old Camera API into a TextureView and hands it to a
 * MediaRecorder while this folder is the running one. The camera opens when the surface becomes
 * available or on resume, and openCamera then tries to start recording at once. The logger's
 * run-start event makes the same attempt on the UI thread. Recording ends through
 * handleExperimentStop or onPause. mCamera, mMediaRecorder and mIsRecording are shared by all
 * paths. The camera must be unlocked while the recorder owns it and locked again afterwards.
 */
package fourier.milab.ui.quickstart.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.databinding.FragmentMilabXCameraBinding;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;

import java.io.File;

/**
 * Live camera pane of one experiment folder. While that folder is the one being recorded, the
 * camera films the run into the folder's video file; when the run stops the folder keeps the video
 * and the page swaps this pane for playback.
 */
public class MiLABXCameraFragment extends Fragment implements LoggerEventHandler.onRunStarted_Listener {

    /**
     * Told the camera id ("0", "1", ...) whenever the user flips the camera, so a later page can
     * open the same side.
     */
    public interface CameraListener {
        void cameraSideChange(String side);
    }

    /**
     * Used only when the camera reports neither a video nor a preview size.
     */
    private static final int DEFAULT_VIDEO_WIDTH = 640;
    private static final int DEFAULT_VIDEO_HEIGHT = 480;

    /**
     * Stored both here and in the arguments, because onCreateView reads it back after the fragment
     * is recreated.
     */
    int folderIndex = 0;
    /**
     * Camera id as text; cameraIndex maps an out-of-range or non-numeric value to camera 0.
     */
    private String mCurrentCameraId = "0";
    private CameraListener mCameraListener;

    private FragmentMilabXCameraBinding mBinding;
    private Camera mCamera;
    /**
     * One of 0, 90, 180 or 270, from setCameraOrientation. It picks the preview's aspect and marks
     * the recorded film.
     */
    private int mCameraOrientationHint = 0;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    /**
     * True only between a successful recorder start and stopRecording. It blocks flips and a
     * second start.
     */
    private boolean mIsRecording = false;

    /**
     * The same array is used to register and unregister, so both name the same events.
     */
    private final LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT
    };

    public static MiLABXCameraFragment newInstance(int folderIndex) {
        MiLABXCameraFragment fragment = new MiLABXCameraFragment();
        fragment.folderIndex = folderIndex;
        Bundle args = new Bundle();
        args.putInt("folderIndex", folderIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    /**
     * Opens the given camera instead of the current one; ignored while recording, so a run is
     * filmed from one side.
     */
    public void setmCurrentCameraId(String side) {
        // When no camera is open, only the id is stored; the next openCamera uses it.
        if (side == null || side.equals(mCurrentCameraId) || mIsRecording) {
            return;
        }
        mCurrentCameraId = side;
        if (mCamera != null) {
            closeCamera();
            // A Camera object is bound to one id, so a side change needs a close and a reopen.
            openCamera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentMilabXCameraBinding.inflate(inflater, container, false);
        if (getArguments() != null)
            folderIndex = getArguments().getInt("folderIndex", folderIndex);

        // The recording indicator stays hidden until a recorder has started.
        mBinding.imageButtonRecordingCamera.setVisibility(View.INVISIBLE);
        mBinding.imageButtonFlipCamera.setOnClickListener(v -> flipCamera());
        mBinding.surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the surface texture itself once the
                // camera is closed.
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        // Paired with the unregister in onDestroyView, so events never reach a fragment without
        // views.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the surface is often not ready; the texture listener then opens the
        // camera. openCamera ignores a second call while a camera is open.
        if (mBinding.surfaceView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // leaving the pane ends the film; the folder keeps what was recorded so far
        if (mIsRecording) {
            // The recorder is stopped before the camera is released. The parent fragment is not
            // told, so the page keeps this pane.
            stopRecording();
        }
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        // Later calls such as stopRecording check for null because the view is gone.
        mBinding = null;
        super.onDestroyView();
    }

    /**
     * The logger started a run. Events come on the logger's thread.
     */
    @Override
    public void onRunStarted() {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, and snapshot runs are not filmed.
        if (activity == null || LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        // Camera and view calls are moved off the logger's thread.
        activity.runOnUiThread(this::startRecordingIfRunning);
    }

    /**
     * The run ended: the recording is closed into the folder and the page shows it for playback.
     */
    public void handleExperimentStop() {
        if (!mIsRecording) {
            return;
        }
        boolean recorded = stopRecording();
        Fragment parent = getParentFragment();
        // The parent swaps to playback only when a file was kept.
        if (recorded && parent instanceof MiLABXQSContentFragment) {
            ((MiLABXQSContentFragment) parent).handleRecordingFinished();
        }
    }

    private boolean isThisFolderRecording() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // The folder at this index must be the same object as the running folder. The null check
        // stops an unknown index from matching a null running folder.
        return experiment != null && experiment.getIsRunning()
                && experiment.getFolderAtIndex(folderIndex) != null
                && experiment.getFolderAtIndex(folderIndex) == experiment.getRunningFolder();
    }

    private void startRecordingIfRunning() {
        if (mIsRecording || mCamera == null || !isAdded() || !isThisFolderRecording()) {
            return;
        }
        // No output file means no recording; the preview carries on.
        File file = AppUtils.getOutputMediaFile(getActivity(), folderIndex);
        if (file == null) {
            return;
        }
        // Same size rule as the preview, so the film's aspect matches what is shown.
        int[] size = videoSize(mCamera.getParameters());
        MediaRecorder recorder = new MediaRecorder();
        try {
            // The recorder can only take the camera after it is unlocked. Sources, then format,
            // then encoder settings, then prepare is the order MediaRecorder requires.
            mCamera.unlock();
            recorder.setCamera(mCamera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(size[0], size[1]);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(5000000);
            recorder.setOrientationHint(mCameraOrientationHint);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            mCamera.lock();
            return;
        }
        // Stored only after start succeeded, so a failed attempt leaves no recorder behind.
        mMediaRecorder = recorder;
        mVideoFile = file;
        mIsRecording = true;
        mBinding.imageButtonRecordingCamera.setVisibility(View.VISIBLE);
        // Flipping is disabled because the camera belongs to the recorder while filming.
        mBinding.imageButtonFlipCamera.setEnabled(false);
    }

    /**
     * Returns true when the folder now holds the recorded video. A recorder that got no frames
     * fails to stop; its file is then dropped.
     */
    private boolean stopRecording() {
        // Runs only while mIsRecording is true, so mMediaRecorder is never null here.
        boolean recorded = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
            mVideoFile.delete();
        }
        // Released whether or not stop succeeded.
        mMediaRecorder.release();
        mMediaRecorder = null;
        mIsRecording = false;
        // The camera is null when the surface was destroyed first; otherwise it is locked back for
        // the preview.
        if (mCamera != null) {
            mCamera.lock();
        }
        // The view may already be gone after onDestroyView.
        if (mBinding != null) {
            mBinding.imageButtonRecordingCamera.setVisibility(View.INVISIBLE);
            mBinding.imageButtonFlipCamera.setEnabled(true);
        }
        if (recorded) {
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // Path and flag are set only for a folder that still exists at this index.
            if (folder != null) {
                folder.setVideoPath(mVideoFile.getAbsolutePath());
                folder.setHasVideo(true);
            }
        }
        return recorded;
    }

    private void openCamera() {
        // Does nothing when a camera is already open or the surface is not ready, so the several
        // callers can all call it.
        if (mCamera != null || mBinding == null || !mBinding.surfaceView.isAvailable()) {
            return;
        }
        // Without the permission no camera opens; it is retried on the next resume or surface
        // change.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int cameraId = cameraIndex(mCurrentCameraId);
        if (cameraId < 0) {
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            setCameraOrientation(info);
            int[] size = videoSize(mCamera.getParameters());
            // For example, 640x480 with a hint of 90 gives a 480:640 portrait preview.
            if (mCameraOrientationHint % 180 == 0) {
                mBinding.surfaceView.setAspectRatio(size[0], size[1]);
            } else {
                mBinding.surfaceView.setAspectRatio(size[1], size[0]);
            }
            mCamera.setPreviewTexture(mBinding.surfaceView.getSurfaceTexture());
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a camera that opened but failed during setup.
            closeCamera();
            return;
        }
        // a run may already be going when the pane of its folder opens
        startRecordingIfRunning();
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The preview is stopped before release so the camera is not freed mid-preview.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Opens the next camera of the device, from the last back to the first.
     */
    private void flipCamera() {
        int count = Camera.getNumberOfCameras();
        if (mIsRecording || count < 2) {
            return;
        }
        // Wraps around: with 2 cameras and id "1", (1 + 1) % 2 gives "0".
        String side = String.valueOf((cameraIndex(mCurrentCameraId) + 1) % count);
        setmCurrentCameraId(side);
        if (mCameraListener != null) {
            mCameraListener.cameraSideChange(side);
        }
    }

    /**
     * The camera index for an id string; an unknown or missing camera gives the first one, and a
     * device without cameras gives -1.
     */
    private static int cameraIndex(String id) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return -1;
        }
        try {
            int index = Integer.parseInt(id);
            // With 2 cameras, "5" and "abc" both give 0.
            return (index >= 0 && index < count) ? index : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Turns the preview upright for the screen's rotation and keeps the angle the recorder must
     * mark the film with.
     */
    private void setCameraOrientation(Camera.CameraInfo info) {
        int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Any value other than these three leaves 0 degrees.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int display;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 on an unrotated screen gives a hint of
            // 270 and a display of 90.
            mCameraOrientationHint = (info.orientation + degrees) % 360;
            // the front preview is mirrored
            display = (360 - mCameraOrientationHint) % 360;
        } else {
            // Example: a back camera with orientation 90 on a screen at ROTATION_90 gives (90 - 90
            // + 360) % 360 = 0.
            mCameraOrientationHint = (info.orientation - degrees + 360) % 360;
            display = mCameraOrientationHint;
        }
        mCamera.setDisplayOrientation(display);
    }

    /**
     * Width and height of the film: the camera's preferred size for video, else its preview size.
     */
    private static int[] videoSize(Camera.Parameters parameters) {
        // This is null when the camera cannot use a different size for preview and video; the
        // preview size is used instead.
        Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
        if (size == null) {
            size = parameters.getPreviewSize();
        }
        if (size == null) {
            return new int[]{DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT};
        }
        return new int[]{size.width, size.height};
    }
}
