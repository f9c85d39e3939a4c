package fourier.libui.video;

/**
 * Told of the seek bar of a UniversalMediaController: the position in whole seconds as playback
 * goes on or as the user drags, and the start and end of a drag.
 */
public interface UniversalMediaControllerListener {

    /**
     * Progress is in whole seconds, as on the seek bar.
     */
    void onProgressChanged(int progress, boolean isPlaying);

    void onStartTrackingTouch();

    void onStopTrackingTouch();
}
