package fourier.milab.ui;

/**
 * Build switches of this flavour of the app: the workbook home screen is on, and the weather
 * station does not offer a sample every second.
 */
public final class BuildConfig {
    public static final boolean IS_WORKBOOK_ENABLED = true;
    public static final boolean IS_RATE_EACH_SEC_ENABLED = false;

    private BuildConfig() {
    }
}
