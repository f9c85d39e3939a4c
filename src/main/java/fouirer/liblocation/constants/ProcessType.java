package fouirer.liblocation.constants;

/**
 * Steps reported to LocationBaseFragment.onProcessTypeChanged while a fix is awaited.
 */
public final class ProcessType {
    /**
     * Steps are told apart only by their int, so a new one needs an unused value.
     */
    public static final int ASKING_PERMISSIONS = 1;
    public static final int GETTING_LOCATION_FROM_GPS_PROVIDER = 3;
    public static final int GETTING_LOCATION_FROM_NETWORK_PROVIDER = 4;

    private ProcessType() {
    }
}
