/*
 * Exports the active experiment folder as a CSV file and passes it to a share intent. exportCSV
 * stores the context, subscribes four observers to the shared notification center for the start,
 * error, progress and end export notifications, stores the experiment name, and then asks the
 * active folder to build its CSV content. Only the end observer does any work: it generates the
 * file, starts an ACTION_SEND intent and unsubscribes all four observers, so a later exportCSV
 * call subscribes them again. All state is held in static fields shared by every caller.
 */
package fourier.milabx.data.persistence.export.csv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fourier.milabx.R;
import fourier.milabx.data.DataManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Class that represents a CSV persistence method for
 * stored experiments
 *
 */
public class CSVFilePersister {
    /**
     * Passed to the CSVGenerator constructor and used as the table name; set in exportCSV before
     * content building starts.
     */
    private static String sExperimentName;
    private static CSVGenerator sCsvGenerator;
    /**
     * Context from the latest exportCSV call, used by the end observer for string resources and to
     * start the share activity.
     */
    private static Context mActivity;

    /**
     * The start, error and progress observers have empty bodies; they are added and removed
     * together with the end observer.
     */
    private static Observer mObserver_StartExportCSVNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

        }
    };
    private static Observer mObserver_ErrorExportCSVNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

        }
    };
    private static Observer mObserver_ProgressExportCSVNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

        }
    };

    private static Observer mObserver_EndExportCSVNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // A new generator is created for each end notification, so tables from an earlier
            // export do not carry over.
            sCsvGenerator = new CSVGenerator(mActivity.getString(R.string.app_name_milabx),sExperimentName);
            // The list holds exactly one table: the active experiment's active folder at the time
            // the notification arrives.
            ArrayList lstTables = new ArrayList<>();
            lstTables.add(DataManager.sharedInstance().getActiveExperiment().getActiveFolder());
            sCsvGenerator.addTable(sExperimentName, lstTables);

            Uri URL = sCsvGenerator.generate();

            // The generated Uri is sent as EXTRA_STREAM with the app name as the subject, and the
            // stored context starts the activity.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name_milabx));
            sendIntent.putExtra(Intent.EXTRA_STREAM, URL);
            sendIntent.setType("text/html");
            mActivity.startActivity(sendIntent);

            // Removing all four observers ends this export session.
            DataManager.sharedInstance()
                    .getEventHandler()
                    .defaulNotiftCenter
                    .removeObserver
                            (DataManager.Notifications.StartExportCSVNotification.toString(),
                                    mObserver_StartExportCSVNotification);

            DataManager.sharedInstance()
                    .getEventHandler()
                    .defaulNotiftCenter
                    .removeObserver
                            (DataManager.Notifications.ErrorExportCSVNotification.toString(),
                                    mObserver_ErrorExportCSVNotification);

            DataManager.sharedInstance()
                    .getEventHandler()
                    .defaulNotiftCenter
                    .removeObserver
                            (DataManager.Notifications.ProgressExportCSVNotification.toString(),
                                    mObserver_ProgressExportCSVNotification);

            DataManager.sharedInstance()
                    .getEventHandler()
                    .defaulNotiftCenter
                    .removeObserver
                            (DataManager.Notifications.EndExportCSVNotification.toString(),
                                    mObserver_EndExportCSVNotification);
        }
    };

    public static void exportCSV(String experimentName, Context context){
        mActivity = context;
        DataManager.sharedInstance()
                .getEventHandler()
                .defaulNotiftCenter
                .addObserver
                        (DataManager.Notifications.StartExportCSVNotification.toString(),
                                mObserver_StartExportCSVNotification);

        DataManager.sharedInstance()
                .getEventHandler()
                .defaulNotiftCenter
                .addObserver
                        (DataManager.Notifications.ErrorExportCSVNotification.toString(),
                                mObserver_ErrorExportCSVNotification);

        DataManager.sharedInstance()
                .getEventHandler()
                .defaulNotiftCenter
                .addObserver
                        (DataManager.Notifications.ProgressExportCSVNotification.toString(),
                                mObserver_ProgressExportCSVNotification);

        DataManager.sharedInstance()
                .getEventHandler()
                .defaulNotiftCenter
                .addObserver
                        (DataManager.Notifications.EndExportCSVNotification.toString(),
                                mObserver_EndExportCSVNotification);
        // The name is stored before buildCSVContent so it is already set if the end notification
        // is delivered during that call.
        sExperimentName = experimentName;
        // This starts content building; the share step runs only when the end export notification
        // arrives.
        DataManager.sharedInstance()
                .getActiveExperiment()
                .getActiveFolder()
                .buildCSVContent();
    }
}
