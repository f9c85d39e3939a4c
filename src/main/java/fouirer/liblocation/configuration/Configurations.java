package fouirer.liblocation.configuration;

/**
 * Ready-made LocationConfigurations.
 */
public final class Configurations {

    private Configurations() {
    }

    /**
     * Keeps tracking, one update a second at most, waits 20 s for a fix on a provider before
     * trying the next, and uses a last known location up to a minute old at once.
     *
     * @param rationalMessage shown before the permission is asked again after a refusal
     * @param gpsMessage      shown to ask the user to switch the location providers on
     */
    public static LocationConfiguration defaultConfiguration(String rationalMessage, String gpsMessage) {
        // Arguments in order: keep tracking, 20000 ms wait per provider, 1000 ms between updates,
        // no distance limit, and a last location accepted up to 60000 ms old.
        return new LocationConfiguration(rationalMessage, gpsMessage, true, 20 * 1000, 1000, 0f, 60 * 1000);
    }
}
