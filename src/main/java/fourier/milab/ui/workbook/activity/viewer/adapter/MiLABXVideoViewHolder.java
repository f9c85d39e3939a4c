/*
 * Drives one video card by loading a WorkbookVideo's file into a UniversalVideoView with its media
 * controller and showing a thumbnail until playback starts. It keeps the playback position in the
 * WorkbookVideo, so a rebound card resumes where it stopped. The adapter constructs it with an
 * author flag and then calls setWorkbookVideo, which must come before any playback or menu event
 * because those handlers dereference workbookVideo. Authors outside view mode 2 get buttons to
 * remove the video, by posting a notification with its path, and to set its title; everyone else
 * has the menu hidden.
 */
package fourier.milab.ui.workbook.activity.viewer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fourier.libui.video.UniversalMediaController;
import fourier.libui.video.UniversalMediaControllerListener;
import fourier.libui.video.UniversalVideoView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

public class MiLABXVideoViewHolder extends RecyclerView.ViewHolder implements UniversalVideoView.VideoViewCallback,
        UniversalMediaControllerListener
{

    private final static String TAG = MiLABXVideoViewHolder.class.getSimpleName();
    View mVideoLayout;
    UniversalVideoView mVideoView;
    UniversalMediaController mMediaController;
    View view_Content;
    /**
     * Decides in the constructor whether the edit menu is wired up or hidden.
     */
    boolean isAuthor;
    Context context;
    /**
     * This is the same object held in the workbook setup, so title and position changes made here
     * land in the workbook model.
     */
    MiLABXDBHandler.WorkbookVideo workbookVideo;

    public MiLABXVideoViewHolder (Context context, View content, boolean author)
    {
        super(content);
        this.context = context; this.view_Content = content;
        mVideoLayout = content.findViewById(R.id.video_layout);
        mVideoView = (UniversalVideoView) view_Content.findViewById(R.id.videoView);
        mMediaController = (UniversalMediaController) view_Content.findViewById(R.id.media_controller);
        // Controller events such as progress changes and scaling come back through this holder's
        // listener methods.
        mMediaController.listener = this;

        this.mVideoView.setMediaController(mMediaController);
        this.mVideoView.setVideoViewCallback(this);
        this.isAuthor = author;
        // Authors in view mode 2 are treated like non-authors, and their menu is hidden.
        if(this.isAuthor && MiLABXDataManager.sharedInstance().vieMode != 2) {
            view_Content.findViewById(R.id.remove_video).setOnClickListener(v ->
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(
                            MiLABXDataManager.Notifications.RemoveWorkbookVideoNotification.toString(),
                            workbookVideo.path)
            );
            view_Content.findViewById(R.id.add_title).setOnClickListener(v -> showRenameTitleDialog());
        }
        else
            view_Content.findViewById(R.id.framelayout_Menu).setVisibility(View.GONE);

        // On completion the stored position resets to 0, so the next onStart seeks to the
        // beginning, and the controller is shown.
        mVideoView.setOnCompletionListener(mediaPlayer -> {
            workbookVideo.position = 0;
            mMediaController.show();
        });
        // Marks the record as failed; returning false means this listener does not claim the error
        // as handled.
        mVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            workbookVideo.error = true;
            return false;
        });
        // Returning false leaves the long press unconsumed.
        mVideoView.setOnLongClickListener(v -> {
            onLongPress();
            return false;
        });
    }

    /**
     * Asks for a new title in a dialog that can't be dismissed by tapping outside. OK writes the
     * text into workbookVideo.title and onto the controller, while Cancel leaves both unchanged;
     * an empty entry is stored as an empty title.
     */
    void showRenameTitleDialog(){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setTextColor(0xFF000000);
        input.setTextSize(15);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(layoutParams);
        alertDialog.setView(input);
        alertDialog.setMessage(context.getString(R.string.common_video_title));
        alertDialog.setTitle(context.getString(R.string.app_name));
        alertDialog.setPositiveButton(context.getString(R.string.common_ok),
                (dialog, which) -> {
                    Editable value = input.getText();
                    workbookVideo.title = value.toString();
                    mMediaController.setTitle(workbookVideo.title);
                    mMediaController.show();
                });

        alertDialog.setNegativeButton(context.getString(R.string.common_cancel),
                (dialog, which) -> dialog.dismiss());

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void finalize() throws Throwable
    {
        // Saves the current playback position into the record before stopping playback when the
        // holder is finalized.
        workbookVideo.position = mVideoView.getCurrentPosition();
        super.finalize();
        mVideoView.stopPlayback();
    }

    public void setWorkbookVideo(MiLABXDBHandler.WorkbookVideo video){
        workbookVideo = video;
        // A record with a null or empty path is stored, but nothing is loaded and the card keeps
        // its previous video and listeners.
        if( workbookVideo != null && workbookVideo.path != null && !workbookVideo.path.isEmpty()) {
            setVideoAreaSize();
            if (workbookVideo != null && workbookVideo.title != null && !workbookVideo.title.isEmpty())
                mMediaController.setTitle(workbookVideo.title);
            // The file's thumbnail becomes the view's background until onStart clears it; a null
            // result or any exception leaves the background unchanged.
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(workbookVideo.path, 0);
                if (thumb != null) {
                    BitmapDrawable background = new BitmapDrawable(this.context.getResources(), thumb);
                    mVideoView.setBackground(background);
                }
            }
            catch (Exception exception){
            }
            // Scaling saves the current position in the record and hides the back button.
            view_Content.findViewById(R.id.scale_button).setOnClickListener((view) -> {
                workbookVideo.position = mVideoView.getCurrentPosition();
                view_Content.findViewById(R.id.back_btn).setVisibility(View.GONE);
            });
            view_Content.findViewById(R.id.back_btn).setVisibility(View.GONE);
            view_Content.findViewById(R.id.back_btn).setOnClickListener((view) -> {

            });
        }
    }
    public void onLongPress(){
        if(!isAuthor && MiLABXWorkbookBuilder.getInstance().getActiveWorkbook() != null &&
                MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().state != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN){
            MiLABXDBHandler.Workbook.EnumWorkbookState workbookState = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().state;
            MiLABXDBHandler.Workbook.EnumWorkbookState savedLocalState = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL;
        }
    }
    /**
     * Posted to the UI thread's message queue, so it runs after binding returns rather than during
     * it. Reapplying the same layout params requests a new layout. The path is then loaded and
     * seeked to the stored position, so a stored 12000 resumes there rather than at 0.
     */
    private void setVideoAreaSize() {
        mVideoLayout.post(() -> {
            ViewGroup.LayoutParams videoLayoutParams = mVideoLayout.getLayoutParams();
            mVideoLayout.setLayoutParams(videoLayoutParams);
            mVideoView.setVideoPath(workbookVideo.path);
            mVideoView.seekTo(workbookVideo.position);
            view_Content.findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
            mVideoView.requestFocus();
            mMediaController.mScalable = true;
        });
    }

    @Override
    public void onScaleChange(boolean isFullscreen) {
    }

    @Override
    public void onPause(MediaPlayer mediaPlayer) { // Video pause
        // Pausing saves the position and shows the controller.
        workbookVideo.position = mVideoView.getCurrentPosition();
        view_Content.findViewById(R.id.back_btn).setVisibility(View.GONE);
        mMediaController.show();
    }

    @Override
    public void onStart(MediaPlayer mediaPlayer) { // Video start/resume to play
        // Clears the thumbnail background so it does not cover the video, then seeks to the stored
        // position, which is 0 after a finished run.
        mVideoView.setBackground(null);
        mVideoView.seekTo(workbookVideo.position);
        workbookVideo.isPlaying = true;
    }

    @Override
    public void onBufferingStart(MediaPlayer mediaPlayer) {// stream start loading
    }

    @Override
    public void onBufferingEnd(MediaPlayer mediaPlayer) {// stream end loading
    }

    @Override
    public void onStartTrackingTouch() {
    }

    @Override
    public void onStopTrackingTouch() {
    }

    @Override
    public void onProgressChanged(int time, boolean b) {
        // The position is updated only during playback, so dragging while paused does not
        // overwrite it. The time is scaled by 1000, so 12 is stored as 12000, the same value
        // seekTo later receives.
        if(mVideoView.isPlaying()) {
            workbookVideo.position = time * 1000;
        }
    }
}
