/*
 * Drives the control panel over a UniversalVideoView: the buttons and the seek bar act on the
 * attached view, and two tasks on the main looper keep the panel current. While the video plays, a
 * progress task updates the seek bar and time text every 250 ms and reports each new whole second
 * to the listener; a hide task hides the panel after show(). The controls do nothing until
 * setVideoView attaches a view, and detaching from the window cancels both tasks.
 */
package fourier.libui.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fourier.libui.R;

import java.util.Locale;

/**
 * The controls laid over a UniversalVideoView: title, play/pause, a seek bar in seconds with the
 * elapsed and total time, and (when mScalable) a full-screen button. The controls hide three
 * seconds after show() while the video plays and stay while it is paused.
 */
public class UniversalMediaController extends FrameLayout {

    /**
     * Milliseconds after show() before the panel hides; the timer is set only while the video
     * plays.
     */
    private static final long HIDE_DELAY = 3000;
    /**
     * Milliseconds between progress updates during playback.
     */
    private static final long PROGRESS_INTERVAL = 250;

    public UniversalMediaControllerListener listener;
    public boolean mScalable = false;

    private final View mPanel;
    private final TextView mTitleView;
    private final ImageButton mPlayButton;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private final View mScaleButton;
    private final View mBackButton;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UniversalVideoView mVideoView;
    private boolean mDragging;
    /**
     * The last second sent to the listener; starts at -1 so the first report always goes out.
     */
    private int mLastReportedSecond = -1;

    private final Runnable mHideRunnable = this::hide;
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Stops rescheduling once playback stops; updateState starts it again.
            if (mVideoView != null && mVideoView.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public UniversalMediaController(Context context) {
        this(context, null);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UniversalMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.libui_media_controller, this, true);
        mPanel = findViewById(R.id.libui_video_panel);
        mTitleView = findViewById(R.id.libui_video_title);
        mPlayButton = findViewById(R.id.libui_video_play);
        mSeekBar = findViewById(R.id.libui_video_seek);
        mCurrentTime = findViewById(R.id.libui_video_time);
        mEndTime = findViewById(R.id.libui_video_duration);
        mScaleButton = findViewById(R.id.scale_button);
        mBackButton = findViewById(R.id.back_btn);

        mPlayButton.setOnClickListener(v -> {
            if (mVideoView == null) {
                return;
            }
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            } else {
                mVideoView.start();
            }
            // show() updates the icon and timer for the new state: playing hides the panel after 3
            // s, paused keeps it.
            show();
        });
        mScaleButton.setOnClickListener(v -> {
            if (mVideoView != null) {
                mVideoView.setFullscreen(!mVideoView.isFullscreen());
            }
        });
        mBackButton.setOnClickListener(v -> {
            if (mVideoView != null && mVideoView.isFullscreen()) {
                mVideoView.setFullscreen(false);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes set from code, by updateProgress or externalSeekUpdate, are ignored, so
                // only the user's drag seeks the video.
                if (!fromUser || mVideoView == null) {
                    return;
                }
                // The bar counts seconds and the video milliseconds; progress 75 seeks to 75000 ms
                // and shows 01:15.
                mVideoView.seekTo(progress * 1000);
                mCurrentTime.setText(formatTime(progress * 1000));
                report(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                // The panel must not hide mid-drag; hide() also checks mDragging.
                mHandler.removeCallbacks(mHideRunnable);
                if (listener != null) {
                    listener.onStartTrackingTouch();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                if (listener != null) {
                    listener.onStopTrackingTouch();
                }
                // show() sets the hide timer again once the drag ends.
                show();
            }
        });
        mPanel.setVisibility(INVISIBLE);
    }

    void setVideoView(UniversalVideoView videoView) {
        mVideoView = videoView;
        updateState();
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void show() {
        mPanel.setVisibility(VISIBLE);
        updateState();
        // An earlier hide task is removed, so the delay counts from the latest show().
        mHandler.removeCallbacks(mHideRunnable);
        if (mVideoView != null && mVideoView.isPlaying()) {
            mHandler.postDelayed(mHideRunnable, HIDE_DELAY);
        }
    }

    void hide() {
        if (mDragging) {
            return;
        }
        mHandler.removeCallbacks(mHideRunnable);
        mPanel.setVisibility(INVISIBLE);
    }

    void toggleVisibility() {
        if (mPanel.getVisibility() == VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Moves the video to msec milliseconds from outside the controls (for example to follow a
     * chart cursor) and shows the new position.
     */
    public void externalSeekUpdate(int msec) {
        if (mVideoView == null) {
            return;
        }
        mVideoView.seekTo(msec);
        // Integer division drops the milliseconds: 61500 sets progress 61 and the text 01:01; the
        // listener is not told.
        mSeekBar.setProgress(msec / 1000);
        mCurrentTime.setText(formatTime(msec));
    }

    void updateState() {
        boolean playing = mVideoView != null && mVideoView.isPlaying();
        mPlayButton.setImageResource(playing ? R.drawable.libui_ic_pause : R.drawable.libui_ic_play);
        mPlayButton.setContentDescription(playing ? "Pause" : "Play");
        mScaleButton.setVisibility(mScalable ? VISIBLE : GONE);
        mBackButton.setVisibility(mVideoView != null && mVideoView.isFullscreen() ? VISIBLE : GONE);
        updateProgress();
        // Removing before posting leaves at most one progress task queued.
        mHandler.removeCallbacks(mProgressRunnable);
        if (playing) {
            mHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);
        }
    }

    private void updateProgress() {
        // Skipped mid-drag so playback does not move the thumb under the user's finger.
        if (mVideoView == null || mDragging) {
            return;
        }
        int duration = mVideoView.getDuration();
        int position = mVideoView.getCurrentPosition();
        // An unknown duration (0 or less) leaves the bar's maximum and the end time as they were.
        if (duration > 0) {
            mSeekBar.setMax(duration / 1000);
            mEndTime.setText(formatTime(duration));
        }
        mSeekBar.setProgress(position / 1000);
        mCurrentTime.setText(formatTime(position));
        if (mVideoView.isPlaying()) {
            report(position / 1000);
        }
    }

    private void report(int second) {
        // A repeated second is skipped only while playing; when paused every call reaches the
        // listener, so a drag back onto the same second still notifies.
        if (second == mLastReportedSecond && mVideoView != null && mVideoView.isPlaying()) {
            return;
        }
        mLastReportedSecond = second;
        if (listener != null) {
            listener.onProgressChanged(second, mVideoView != null && mVideoView.isPlaying());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.removeCallbacks(mProgressRunnable);
        super.onDetachedFromWindow();
    }

    private static String formatTime(int msec) {
        // Negative times show as zero; 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
        int seconds = Math.max(0, msec / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
