/*
 * Plays video files on this surface through a MediaPlayer and keeps a UniversalMediaController in
 * step. setVideoPath and openVideo create a new player and prepare it asynchronously. Calls to
 * start or seekTo before preparation finishes are stored in fields and applied by the prepared
 * listener. Surface callbacks connect or detach the display, since the surface may arrive before
 * or after the player. When a file ends and a path list holds a later file, that file is opened
 * and started. Otherwise the controller and completion listener are told. Video size changes
 * remeasure the view to keep the video's aspect ratio.
 */
package fourier.libui.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Plays a video file, or a list of files one after the other, on a surface, driven by a
 * UniversalMediaController. A tap shows the controller.
 */
public class UniversalVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);

        /**
         * Playback of a list moved on to its next file.
         */
        default void onNextVideo() {
        }
    }

    /**
     * The current player; null before a file is opened and after release.
     */
    private MediaPlayer mPlayer;
    /**
     * The live surface, null once destroyed; openVideo attaches it to each new player.
     */
    private SurfaceHolder mSurfaceHolder;
    private String mPath;
    private ArrayList<String> mPaths;
    /**
     * True from preparation until release; all direct player calls check it first.
     */
    private boolean mPrepared;
    /**
     * A start asked for before preparation, run by the prepared listener.
     */
    private boolean mStartWhenPrepared;
    /**
     * A seek asked for before preparation; 0 means none is pending.
     */
    private int mSeekWhenPrepared;
    /**
     * Reported video size, 0 until the player gives it; onMeasure uses it.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mFullscreen;

    private UniversalMediaController mController;
    private VideoViewCallback mCallback;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public UniversalVideoView(Context context) {
        this(context, null);
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UniversalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setMediaController(UniversalMediaController controller) {
        mController = controller;
        if (controller != null) {
            // The controller is given this view back so its buttons can drive playback.
            controller.setVideoView(this);
        }
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        mCallback = callback;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setVideoPath(String path) {
        mPath = path;
        // A new file plays from its start, so any pending seek is dropped.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * The file now playing: the one set, or the list's file playback has moved on to.
     */
    public String getVideoPath() {
        return mPath;
    }

    /**
     * Plays these files in turn. The file already set with setVideoPath stays current when it is
     * in the list; otherwise the first file is opened.
     */
    public void setVideoPaths(ArrayList<String> paths) {
        mPaths = paths;
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // The current file is kept, not reopened, when it is already in the new list.
        if (mPath == null || !paths.contains(mPath)) {
            setVideoPath(paths.get(0));
        }
    }

    public void start() {
        if (mPrepared) {
            // Only a prepared player is started; otherwise the request waits for the prepared
            // listener.
            mPlayer.start();
            if (mCallback != null) {
                mCallback.onStart(mPlayer);
            }
        } else {
            mStartWhenPrepared = true;
        }
        if (mController != null) {
            mController.updateState();
        }
    }

    public void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mCallback != null) {
                mCallback.onPause(mPlayer);
            }
        }
        // The pending start is cleared even before preparation, so a file paused while loading
        // stays paused.
        mStartWhenPrepared = false;
        if (mController != null) {
            mController.updateState();
        }
    }

    /**
     * Moves to msec milliseconds; before the file is ready the move is kept for when it is.
     */
    public void seekTo(int msec) {
        if (mPrepared) {
            mPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Because 0 marks no pending seek, seeking to 0 before preparation just clears any
            // earlier request.
            mSeekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        // Before preparation this reports the pending seek target.
        return mPrepared ? mPlayer.getCurrentPosition() : mSeekWhenPrepared;
    }

    public int getDuration() {
        // -1 until the duration is known.
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public void stopPlayback() {
        mStartWhenPrepared = false;
        releasePlayer();
        if (mController != null) {
            mController.updateState();
        }
    }

    boolean isFullscreen() {
        return mFullscreen;
    }

    /**
     * Full screen turns the host activity to landscape; leaving it gives the orientation back.
     */
    void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
        Activity activity = findActivity();
        if (activity != null) {
            // Sensor landscape allows either landscape direction; unspecified leaves orientation
            // to the system again.
            activity.setRequestedOrientation(fullscreen
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (mCallback != null) {
            mCallback.onScaleChange(fullscreen);
        }
        if (mController != null) {
            mController.updateState();
        }
    }

    private Activity findActivity() {
        Context context = getContext();
        // Context wrappers are unwrapped until an Activity is found; null when there is none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void openVideo() {
        // Any earlier player is released first, so only one player exists at a time.
        releasePlayer();
        if (mPath == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            // The stored seek is applied before any stored start, so playback begins at that
            // point.
            if (mSeekWhenPrepared != 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            if (mStartWhenPrepared) {
                mStartWhenPrepared = false;
                start();
            } else if (mController != null) {
                mController.updateState();
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            // A new size remeasures the view to the video's aspect ratio.
            requestLayout();
        });
        player.setOnCompletionListener(this::onPlaybackCompleted);
        player.setOnErrorListener((mp, what, extra) -> {
            mStartWhenPrepared = false;
            if (mController != null) {
                mController.updateState();
            }
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // Returning true marks the error as handled, so the player does not also call its
            // completion listener.
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (mCallback != null) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mCallback.onBufferingStart(mp);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mCallback.onBufferingEnd(mp);
                }
            }
            // Returning false leaves other info events unhandled by this view.
            return false;
        });
        try {
            player.setDataSource(mPath);
            // The surface may not exist yet; surfaceCreated gives it to the player later.
            if (mSurfaceHolder != null) {
                player.setDisplay(mSurfaceHolder);
            }
            player.setScreenOnWhilePlaying(true);
            player.prepareAsync();
        } catch (Exception exception) {
            if (mOnErrorListener != null) {
                // A failed set-up is reported as an unknown error, and the player is released.
                mOnErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            releasePlayer();
        }
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        // Index of the current file in the list, or -1 with no list or when the file is not in it.
        // For [a, b, c] playing b, c opens next; after c, completion is reported.
        int index = mPaths != null ? mPaths.indexOf(mPath) : -1;
        if (index >= 0 && index + 1 < mPaths.size()) {
            mPath = mPaths.get(index + 1);
            // The next file starts as soon as it is prepared.
            mStartWhenPrepared = true;
            openVideo();
            if (mCallback != null) {
                mCallback.onNextVideo();
            }
            return;
        }
        if (mController != null) {
            mController.updateState();
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                // reset can throw in an end state; that is ignored so release still runs.
                mPlayer.reset();
            } catch (IllegalStateException ignored) {
                // the player was already in an end state
            }
            mPlayer.release();
            mPlayer = null;
        }
        // Always cleared, even when there was no player.
        mPrepared = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // The side with spare room is cut to keep the video's shape. A 1920x1080 video in
            // 1080x1920 space gives 1920*1920 > 1080*1080, so height becomes 1080*1080/1920 = 607.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mController != null) {
            // Each lift of the finger shows or hides the controller.
            mController.toggleVisibility();
            performClick();
        }
        // The down event is claimed so the matching up arrives here.
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null) {
            // A surface that arrives after the player is attached to it here.
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mPlayer != null) {
            // Playback is paused before the display is taken away; surfaceCreated reattaches the
            // display but does not restart playback.
            pause();
            mPlayer.setDisplay(null);
        }
    }
}
