/*
 * Plays one video given as the data URI of the launching intent. onCreate takes the URI, attaches
 * a MediaController anchored to the VideoView, hides the Apply and Close buttons and sends Back to
 * the back-press dispatcher. onStart starts playback whenever a URI was given.
 */
package fourier.milab.ui.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;

//
// Simple video player activity.
//
public class VideoPlayerActivity extends MiLABXBaseActivity {

    public static final String VIDEO_URI_TAG = "VIDEO_URI_TAG";

    Uri videoToPlay;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        videoView = (VideoView)findViewById(R.id.video_VV);


        // get intent data
        Intent intent = getIntent();
        // getData may be null, for example when the intent carries no data URI; the video view
        // then gets no source and onStart skips playback.
        videoToPlay = intent.getData();

        initVideoView();
    }

    private void initVideoView() {

        MediaController mediaController = new MediaController(this);

        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);

        if(videoToPlay != null)
            videoView.setVideoURI(videoToPlay);


        // Hide the apply and close buttons; failures here are ignored
        try {
            // If either button is missing from the layout, findViewById returns null, and the
            // exception from setVisibility is swallowed, so the other setup still runs.
            findViewById(R.id.imageButton_Apply).setVisibility(View.GONE);

            findViewById(R.id.imageButton_Close).setVisibility(View.GONE);

        } catch (Exception e) {}

        ImageButton button = (ImageButton)findViewById(R.id.imageButton_Back);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click goes through the dispatcher, so any registered back callbacks run
                    // before the activity closes.
                    getOnBackPressedDispatcher().onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // onStart runs every time the activity becomes visible again, so start is called on each
        // return, not only the first.
        if(videoToPlay != null) videoView.start();
    }
}
