/*
 * Acts as the Android application object. On create it stores itself in a static field for global
 * access, loads saved preferences, creates the executor holder and initializes the data manager.
 * On terminate it writes experiment preferences back. It also keeps a few shared values that other
 * code sets and reads through it: an input stream, an external experiment name and an online flag.
 */
package fourier.milabx;

import android.content.res.Configuration;
import android.app.Application;

import fourier.milabx.data.DataManager;
import fourier.milabx.data.persistence.AppExecutors;
import fourier.milabx.data.persistence.DataRepository;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.utils.SystemUtils;

import java.io.InputStream;

public class MiLABXApplication extends Application {
    public static final String TAG = "[ MiLABX ]" + MiLABXApplication.class.getName();
    private boolean mApplicationOnline = false;
    private static MiLABXApplication sInstance;
    private AppExecutors mAppExecutors;

    /**
     * Returns null until onCreate has run, since the static field is only assigned there.
     */
    public static MiLABXApplication sharedInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any code the later setup calls reach through sharedInstance() gets this
        // object rather than null.
        sInstance = this;

        MiLABXSharedPreferences.fromSharedPreferences(this);
        mAppExecutors = new AppExecutors();

        DataManager.sharedInstance().initialize();
    }

    private InputStream mInputStream;
    /**
     * Holds whatever stream was last set; nothing here opens or closes it.
     */
    public InputStream getInputStream() { return mInputStream; }
    public void setInputStream(InputStream inputStream) { mInputStream = inputStream; }

    private String mExternalExperimentName;
    public String getExtrenalExperimentName() { return mExternalExperimentName; }
    public void setExternalExperimentName(String name) { mExternalExperimentName = name; }


    @Override
    public void onTerminate() {
        super.onTerminate();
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

        SystemUtils.GC();
    }

    public History getDatabase() {
        return History.getInstance();
    }
    /**
     * Passes the History instance from getDatabase() on each call.
     */
    public DataRepository getRepository() {
        return DataRepository.getInstance(getDatabase());
    }
    public AppExecutors getAppExecutors() {
        return mAppExecutors;
    }

    public boolean isApplicationOnline() { return mApplicationOnline; }
    public void setIsApplicationOnline(boolean isApplicationOnline) { mApplicationOnline = isApplicationOnline; }
}
