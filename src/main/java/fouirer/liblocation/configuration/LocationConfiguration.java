package fouirer.liblocation.configuration;

/**
 * How a LocationBaseFragment gets its location: the texts of its two dialogs, whether it keeps
 * reporting after the first fix, how long it waits for a fix on one provider, how often and after
 * what distance the providers report, and how old a last known location may be to be used at
 * once.
 */
public final class LocationConfiguration {

    /**
     * All fields are final, so a configuration never changes once built.
     */
    final String rationalMessage;
    final String gpsMessage;
    final boolean keepTracking;
    final long waitPeriod;
    final long requiredTimeInterval;
    final float requiredDistanceInterval;
    final long acceptableTimePeriod;

    /**
     * Package-private, so configurations are only built in this package, as Configurations does.
     * Times are in milliseconds there: 20 * 1000 stands for 20 s.
     */
    LocationConfiguration(String rationalMessage, String gpsMessage, boolean keepTracking, long waitPeriod,
                          long requiredTimeInterval, float requiredDistanceInterval, long acceptableTimePeriod) {
        this.rationalMessage = rationalMessage;
        this.gpsMessage = gpsMessage;
        this.keepTracking = keepTracking;
        this.waitPeriod = waitPeriod;
        this.requiredTimeInterval = requiredTimeInterval;
        this.requiredDistanceInterval = requiredDistanceInterval;
        this.acceptableTimePeriod = acceptableTimePeriod;
    }

    public String rationalMessage() {
        return rationalMessage;
    }

    public String gpsMessage() {
        return gpsMessage;
    }

    public boolean keepTracking() {
        return keepTracking;
    }

    public long waitPeriod() {
        return waitPeriod;
    }

    public long requiredTimeInterval() {
        return requiredTimeInterval;
    }

    public float requiredDistanceInterval() {
        return requiredDistanceInterval;
    }

    public long acceptableTimePeriod() {
        return acceptableTimePeriod;
    }
}
