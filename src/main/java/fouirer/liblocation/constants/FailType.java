package fouirer.liblocation.constants;

/**
 * Reasons given to LocationBaseFragment.onLocationFailed.
 */
public final class FailType {
    /**
     * Reasons are told apart only by their int, so a new reason needs a value not used here.
     */
    public static final int UNKNOWN = -1;
    /** No fix came within the configured time. */
    public static final int TIMEOUT = 1;
    /** The user refused the location permission. */
    public static final int PERMISSION_DENIED = 2;
    /** Neither the GPS nor the network provider exists on the device. */
    public static final int NETWORK_NOT_AVAILABLE = 3;
    /** The user left the location providers switched off. */
    public static final int PROVIDERS_NOT_ACTIVATED = 7;
    /** The fragment left its activity while a fix was awaited. */
    public static final int VIEW_DETACHED = 8;

    private FailType() {
    }
}
