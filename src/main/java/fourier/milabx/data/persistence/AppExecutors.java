package fourier.milabx.data.persistence;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The executors the history database work runs on: one background thread for disk access, so
 * writes keep their order, and the main thread for the results shown on screen.
 */
public class AppExecutors {

    private final Executor mDiskIO;
    private final Executor mMainThread;

    public AppExecutors() {
        // A single thread, so disk tasks run one at a time in the order submitted.
        mDiskIO = Executors.newSingleThreadExecutor();
        // The handler is bound to the main looper, so mainThread runs tasks on the UI thread
        // whichever thread submits them.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mMainThread = new Executor() {
            @Override
            public void execute(Runnable command) {
                mainThreadHandler.post(command);
            }
        };
    }

    public Executor diskIO() {
        return mDiskIO;
    }

    public Executor mainThread() {
        return mMainThread;
    }
}
