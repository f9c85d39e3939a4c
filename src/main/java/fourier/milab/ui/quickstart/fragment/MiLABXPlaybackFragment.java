/*
 * Plays the recorded video of one folder in the active experiment and links its playback to the
 * chart through the shared notification center. onCreateView connects the video view to its media
 * controller, and this fragment receives both the view's callbacks and the controller's listener
 * calls. It loads the folder's stored video, or a media file derived from the folder index, and
 * registers an observer that moves the controller when the chart reports a highlight position;
 * onDestroyView undoes both. The folder's isVideoSynActive flag decides whether progress and drag
 * events are posted back out.
 */
package fourier.milab.ui.quickstart.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import fourier.libui.video.UniversalMediaController;
import fourier.libui.video.UniversalMediaControllerListener;
import fourier.libui.video.UniversalVideoView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MiLABXPlaybackFragment extends Fragment implements UniversalVideoView.VideoViewCallback,
        UniversalMediaControllerListener {

    /**
     * Index into the active experiment's folders; every folder lookup in this class goes through
     * it, so it must be valid for that experiment.
     */
    int folderIndex = 0;
    View mVideoLayout;
    UniversalVideoView mVideoView;
    UniversalMediaController mMediaController;

    /**
     * Resume position in milliseconds for seekTo: onPause stores the player position,
     * onProgressChanged stores the controller progress scaled by 1000, and onStart seeks back to
     * it when the player is not at zero.
     */
    int seekPosition = 0;

    /**
     * Assigned in onCreateView before setVideo runs there, because the thumbnail drawables are
     * built from its resources.
     */
    Context context;
    private ImageButton imageButton_Sync;
    /**
     * The folder index is set on the field and kept in the arguments, so a fragment rebuilt by the
     * system keeps its folderIndex.
     */
    public static MiLABXPlaybackFragment newInstance(int folderIndex) {
        MiLABXPlaybackFragment fragment = new MiLABXPlaybackFragment();
        Bundle args = new Bundle();
        args.putInt("folderIndex", folderIndex);
        fragment.setArguments(args);
        fragment.folderIndex = folderIndex;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_milab_x_playback, container, false);
        // Arguments take priority over the field, and the field value is the fallback when the key
        // is missing.
        if (getArguments() != null) {
            folderIndex = getArguments().getInt("folderIndex", folderIndex);
        }


        mVideoLayout = view.findViewById(R.id.video_layout);

        mVideoView = (UniversalVideoView) view.findViewById(R.id.videoView);
        mMediaController = (UniversalMediaController) view.findViewById(R.id.media_controller);

        // Routes the controller's progress and drag callbacks to onProgressChanged,
        // onStartTrackingTouch and onStopTrackingTouch in this fragment.
        mMediaController.listener = this;
        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoViewCallback(this);

        // Shows the controls again when a clip ends so the user can replay or seek.
        mVideoView.setOnCompletionListener(mp -> mMediaController.show());
        // Returning false reports the error as not handled by this listener.
        mVideoView.setOnErrorListener((mp, what, extra) -> false);
        // Returning false leaves long clicks unconsumed.
        mVideoView.setOnLongClickListener(v -> false);

        context = getContext();

        imageButton_Sync = (ImageButton) view.findViewById(R.id.imageButton_Sync);
        // Hidden when the view is built; the click listener below only runs if the button is made
        // visible elsewhere.
        imageButton_Sync.setVisibility(View.GONE);

        imageButton_Sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looked up at click time, so the flag changes on whichever folder folderIndex
                // names at that moment.
                MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

                // Toggling on rewinds to the start and enables sync, and toggling off only clears
                // the flag; in both cases the new flag value is posted as the notification
                // argument.
                imageButton_Sync.setSelected(!imageButton_Sync.isSelected());
                if (imageButton_Sync.isSelected() ) {
                    seekPosition = 0;
                    mVideoView.seekTo(seekPosition);
                    folder.isVideoSynActive = true;
                }else{
                    folder.isVideoSynActive = false;
                }
                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.VideoSyncStateChanged.toString(), folder.isVideoSynActive);
            }
        });

        File file = null;
        // A stored path is used only when the folder reports video and the path is non-empty;
        // otherwise the file comes from AppUtils.getOutputMediaFile for this folder index.
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder.getHasVideo() && folder.getVideoPath() != null && !folder.getVideoPath().isEmpty()) {
            String videoPath = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getVideoPath();
             file = new File(videoPath);
        }else{
            file = AppUtils.getOutputMediaFile(getActivity(), folderIndex);
        }

        // A missing file leaves the view without a source, and then the sync flag is neither reset
        // nor posted, because that happens inside setVideo.
        if (file != null && file.exists()) {
            setVideo(file);
        }

        // The folder's path list is copied into a new list before it is handed to the view, so
        // later changes to the folder's list do not alter the copy.
        if (folder.getHasVideo() && folder.getVideosPaths() != null && !folder.getVideosPaths().isEmpty()) {
            mVideoView.setVideoPaths(new ArrayList<>(folder.getVideosPaths()));
        }

        mMediaController.mScalable = false;

        // Registered on each view creation and removed in onDestroyView, so one view holds one
        // registration.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ChartVideoSyncHighlightUpdate.toString(), mObserver_ChartVideoSyncHighlightUpdate);

        return view;
    }

    /**
     * Only Integer arguments are forwarded, as the position for the controller's
     * externalSeekUpdate; any other argument is ignored.
     */
    private final Observer mObserver_ChartVideoSyncHighlightUpdate = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if(arg instanceof Integer) {
                mMediaController.externalSeekUpdate((Integer) arg);
            }
        }
    };

    /**
     * Loads one file and shows its mini thumbnail as the view background until onStart clears it.
     * It then rewinds to zero, turns sync on for the folder unless the experiment came from a
     * workbook, and posts the resulting flag. A thumbnail failure is only logged and does not stop
     * the load.
     */
    private void setVideo(File file) {
        mVideoView.setVideoPath(file.getAbsolutePath());
        mVideoView.requestFocus();
        try {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                mVideoView.setBackground(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

        seekPosition =0;
        mVideoView.seekTo(seekPosition);
        folder.isVideoSynActive = true;

        // Workbook experiments end up with sync off even though the line above turned it on, so
        // the posted value is false for them.
        if(MiLABXDataHandler.AppData.getActiveExperiment().getIsFromWorkbook()) {
            folder.isVideoSynActive = false;
        }

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.VideoSyncStateChanged.toString(), folder.isVideoSynActive);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Playback stops before the observer is removed; after removal, chart highlight updates no
        // longer reach the controller.
        mVideoView.stopPlayback();

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ChartVideoSyncHighlightUpdate.toString(), mObserver_ChartVideoSyncHighlightUpdate);


    }

    /**
     * The null check lets this be called before onCreateView has run.
     */
    public void stopPlayback() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onBufferingStart(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onBufferingEnd(MediaPlayer mediaPlayer) {
        // A finished buffer resets the resume point, so a later onStart at a non-zero position
        // seeks to 0.
        seekPosition = 0;

    }
    @Override
    public void onPause(MediaPlayer mp) {
        // Saves the player's current position so onStart can seek back to it.
        seekPosition = mVideoView.getCurrentPosition();
    }

    /**
     * Shows the thumbnail of the clip the view has moved to; unlike setVideo, it leaves
     * seekPosition and the sync flag unchanged.
     */
    @Override
    public void onNextVideo() {
        // The clip the video view has moved on to, not the folder's first one.
        String videoPath = mVideoView.getVideoPath();
        File file = new File(videoPath);
        mVideoView.requestFocus();
        try {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                mVideoView.setBackground(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStart(MediaPlayer mp) {

        // Clearing the background removes the thumbnail so the video frames are visible.
        mVideoView.setBackground(null);

        // At position zero, playback starts from the beginning; otherwise the player only seeks to
        // seekPosition, with no start call here. For example, after a pause at 12000 ms, onStart
        // seeks to 12000.
        if (mp.getCurrentPosition() == 0) {
            seekPosition = 0;
            mp.start();
        } else {
            mVideoView.seekTo(seekPosition);
        }

    }

    @Override
    public void onScaleChange(boolean isFullscreen) {

    }



    @Override
    public void onProgressChanged(int progress, boolean isPlaying) {

        // Progress is scaled by 1000 into seekPosition, so a progress of 7 gives 7000 for seekTo;
        // the unscaled value is the one that gets posted.
        seekPosition = progress *1000;

        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        // Progress is sent only while this folder's sync flag is on; the flag is read fresh on
        // each call.
        if (folder.isVideoSynActive) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.VideoSyncPlaybackProgressChanged.toString(), progress);
        }

    }

    @Override
    public void onStartTrackingTouch() {

        // Announces that a seek-bar drag began, only while sync is on, with no argument.
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder.isVideoSynActive) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.VideoSyncPlaybackTrackingStart.toString(), null);
        }
    }

    @Override
    public void onStopTrackingTouch() {

        // The matching end-of-drag notice, sent under the same sync condition as the start.
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder.isVideoSynActive) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.VideoSyncPlaybackTrackingEnd.toString(), null);
        }

    }

}
