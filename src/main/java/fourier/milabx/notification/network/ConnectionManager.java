package fourier.milabx.notification.network;

/**
 * Holder of the notification server connection that DataManager creates at start; this version of
 * the program opens no such connection, so it keeps no state yet.
 */
public class ConnectionManager {

    public ConnectionManager() {
    }
}
