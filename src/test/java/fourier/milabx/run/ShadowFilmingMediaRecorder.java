package fourier.milabx.run;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the tablet's video recorder (Robolectric's MediaRecorder shadow writes nothing): a recording leaves a
 * film at its output file, as long as the recording ran (in real time, as the logger's samples), which Robolectric's
 * media player then plays for that long. The file holds no frames; the player takes the film's length from the media
 * info given here.
 */
@Implements(MediaRecorder.class)
public class ShadowFilmingMediaRecorder extends ShadowMediaRecorder {

    /**
     * Start time for the film's length, set by start() and read by stop().
     */
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            // The player needs a file at the path. It stays empty, since the length comes from the
            // media info below.
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Nanoseconds to milliseconds: a 2.5 s recording gives a 2500 ms film, with a preparation
        // delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()),
                new ShadowMediaPlayer.MediaInfo((int) ((System.nanoTime() - started) / 1000000), 0));
    }
}
