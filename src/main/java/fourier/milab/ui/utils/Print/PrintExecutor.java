/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread until
 * shutdown is called.
 */
package fourier.milab.ui.utils.Print;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintExecutor {
    private ExecutorService executorService;

    public PrintExecutor() {
        executorService = Executors.newSingleThreadExecutor();
    }

    public void executeTask(Runnable task) {
        executorService.execute(task);
    }

    public void shutdown() {
        executorService.shutdown();
    }
}
