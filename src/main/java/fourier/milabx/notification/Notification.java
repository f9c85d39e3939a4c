package fourier.milabx.notification;

/**
 * Kinds of in-app notification that NotificationHandler shows.
 */
public final class Notification {

    /** Something went wrong and the user must know it (connection lost, file not loaded). */
    public static final int libui_ALERT = 1;
    /** Plain information (a connection that succeeded). */
    public static final int libui_INFO = 2;

    /**
     * Holds constants only and is never instantiated.
     */
    private Notification() {
    }
}
