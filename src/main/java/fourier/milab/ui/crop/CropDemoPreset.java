package fourier.milab.ui.crop;

/**
 * Contains the available demo presets.
 */
enum CropDemoPreset {
    /**
     * The order of constants fixes their ordinal values, so reordering changes any code that
     * stores or switches on ordinals.
     */
    RECT,
    CIRCULAR,
    CUSTOMIZED_OVERLAY,
    MIN_MAX_OVERRIDE,
    SCALE_CENTER_INSIDE,
    CUSTOM,
}
