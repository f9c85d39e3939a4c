package fourier.milab.ui;

import android.app.Application;
import android.content.res.Configuration;

import com.talvatra.lab_mate.Utils;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.promo.MiLABXPromoItem;
import fourier.milab.ui.promo.PromoBannerService;
import fourier.milab.ui.utils.AppSharedPrefs;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the process-wide state the screens share and sets up the data layer,
 * the preferences, the storage path, the workbook server and the promo data at start.
 */
public class MiLABXApplication extends Application {
    public static final String TAG = "[ MiLABX ]" + MiLABXApplication.class.getName();

    /**
     * Settings (system properties) that point the app at other hosts, e.g. a local server in
     * tests and runs. Without them the code's own hosts are used.
     */
    public static final String PROMO_URL_PROPERTY = "milabx.promo.url";
    public static final String SERVER_URL_PROPERTY = "milabx.server.url";
    public static final String DEFAULT_PROMO_URL = "https://promo-host.example/promo/promo.json";

    private boolean mApplicationOnline = false;
    private static MiLABXApplication sInstance;

    /**
     * Returns null until onCreate has run, since sInstance is only set there.
     */
    public static MiLABXApplication sharedInstance() {
        return sInstance;
    }

    public interface PromoDataListener {
        void onPromoDataReady(List<MiLABXPromoItem> promoItems);
        void onPromoDataError();
    }

    /**
     * Null until the promo fetch has ended; empty when it failed.
     */
    private List<MiLABXPromoItem> mCachedPromoItems = null;
    private PromoDataListener mPromoDataListener = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before loading preferences and the data handler so they can reach the application
        // through sharedInstance.
        sInstance = this;
        // The device layer's helpers (log files, store times) reach the app through this context.
        Utils.init(this);

        // Preferences are loaded before the data handler initializes, so it can read the restored
        // measurement and experiment settings.
        MiLABXSharedPreferences.fromSharedPreferences(this);
        ExperimentSharedPreferences.setFromPreferences(this);
        // Sets the guest flag only on the first run, when no value has been stored, so a saved
        // choice is never overwritten.
        if (AppSharedPrefs.getInstance(this).get(MiLABXSharedPreferences.KEY_GUEST_USER) == null)
            MiLABXSharedPreferences.setLoginAsGuest(this, false);

        File storage = MiLABXSharedPreferences.getExternalStorageDirectory(this);
        // Falls back to internal app storage when no external directory is available.
        if (storage == null)
            storage = getFilesDir();
        MiLABXSharedPreferences.LOCAL_STORAGE_PATH = storage.getAbsolutePath() + File.separator + MiLABXFilePersister.MILABXFILES_FOLDER_NAME;

        // A set system property wins over the server stored in preferences.
        MiLABXSharedPreferences.CURRENT_SERVER = System.getProperty(SERVER_URL_PROPERTY, MiLABXSharedPreferences.getCurrentServer(this));

        MiLABXDataHandler.sharedInstance().initialize(this);
        // the default plot colours that sensors without a colour of their own take
        AppUtils.refreshSensorsColors();

        // Started last, once the data layer is set up. The result is cached because a screen may
        // register its listener only after the fetch has ended.
        fetchPromoData();
    }

    private void fetchPromoData() {
        new PromoBannerService().fetchPromoData(System.getProperty(PROMO_URL_PROPERTY, DEFAULT_PROMO_URL), new PromoBannerService.OnPromoDataReadyListener() {
            @Override
            public void onPromoDataReady(List<MiLABXPromoItem> promoItems) {
                mCachedPromoItems = promoItems;
                if (mPromoDataListener != null)
                    mPromoDataListener.onPromoDataReady(promoItems);
            }

            @Override
            public void onPromoDataError() {
                // Failure still ends the fetch. A screen that checks the cache later sees an empty
                // list rather than null and does not wait.
                mCachedPromoItems = new ArrayList<>();
                if (mPromoDataListener != null)
                    mPromoDataListener.onPromoDataError();
            }
        });
    }

    public List<MiLABXPromoItem> getCachedPromoItems() {
        return mCachedPromoItems;
    }

    /**
     * Only one listener is kept. Setting a new one replaces the previous one, and null stops
     * callbacks. A listener set after the fetch has ended is never called, so it must read
     * getCachedPromoItems.
     */
    public void setPromoDataListener(PromoDataListener listener) {
        mPromoDataListener = listener;
    }

    /**
     * Carries an open stream between screens. Nothing here closes it or clears it.
     */
    private InputStream mInputStream;
    public InputStream getInputStream() { return mInputStream; }
    public void setInputStream(InputStream inputStream) { mInputStream = inputStream; }

    private String mExternalExperimentName;
    public String getExtrenalExperimentName() { return mExternalExperimentName; }
    public void setExternalExperimentName(String name) { mExternalExperimentName = name; }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // onTerminate is not called on real devices, so experiment preferences saved only here may
        // never be written.
        MiLABXSharedPreferences.toSharedPreferences(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        final long mem_max = Runtime.getRuntime().maxMemory();
        final long mem_total = Runtime.getRuntime().totalMemory();
        final long mem_free = Runtime.getRuntime().freeMemory();

        // The three memory readings above are not used; only the collection request has an effect.
        SystemUtils.GC();
    }

    /**
     * Only stored here; whoever sets the flag decides what online means.
     */
    public boolean isApplicationOnline() { return mApplicationOnline; }
    public void setIsApplicationOnline(boolean isApplicationOnline) { mApplicationOnline = isApplicationOnline; }
}
