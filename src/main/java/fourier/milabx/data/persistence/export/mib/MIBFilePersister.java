/*
 * Keeps experiment point data as per-branch text files under an experiment directory and converts
 * experiments to and from a tagged binary .mib file, running the slow work on AsyncTasks. Each
 * branch's points sit in data/<folder index>_<branch position>.points as one comma-separated line.
 * The export task joins History's folder and branch rows with those files into .mib records; the
 * import task parses such a file into the active DataExperiment, and the load tasks rebuild
 * folders and branches from History rows plus their points files. Outcomes come back as
 * notifications on DataManager's event handler, and one static slot per task kind keeps the
 * running task for cancelling.
 */
package fourier.milabx.data.persistence.export.mib;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataBranch.EnumDataOrigen;
import fourier.milabx.data.DataExperiment;
import fourier.milabx.data.DataFolder;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.SensorData;
import fourier.milabx.data.persistence.IMibFileFields;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Branch;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.AppUtils.EnumUnitState;
import fourier.milabx.utils.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every field and method here is static, so callers use the class without an instance and the task
 * slots below are shared across the whole process.
 */
public class MIBFilePersister implements IMibFileFields {

    private static String TAG = MIBFilePersister.class.getCanonicalName();

    /**
     * Name of the subfolder in each experiment directory that holds the .points files;
     * buildExperimentFolder creates it next to the attachments and mibs subfolders.
     */
    public static String DATA_FOLDER_NAME = "data";

    /**
     * Root folder on external storage; both the experiments tree and the external files folder are
     * built beneath it.
     */
    public static String MILABXFILES_FOLDER_NAME = "milabx";

    /**
     * Parent of the per-experiment directories, placed inside the milabx root on an SD card, or
     * used as the private directory name passed to context.getDir when no card is usable.
     */
    public static String EXP_FOLDER_NAME = "experiments";

    /**
     * Subfolder of each experiment directory that receives exported files; the export task writes
     * <experiment nick>.mib into it.
     */
    public static String MIBFILES_FOLDER_NAME = "mibs";

    public static String ATTACHMENTFILES_FOLDER_NAME = "attachments";

    /**
     * Extension added both by saveInputStreamToFile and by the export task when naming the file.
     */
    public static String MIB_EXPORT_FILE_EXTENSION = "mib";

    /**
     * Folder for files that arrive from outside the app, such as the stream copied to disk before
     * an import is parsed.
     */
    public static String EXTERNAL_FILES_FOLDER_NAME = "external";

    /**
     * Base name of that incoming copy, so every import writes over the same temp.mib.
     */
    public static String TEMP_EXTERNAL_FILES_NAME = "temp";
    
    public static String CSV_EXPORT_FILE_EXTENSION = "csv";

    /**
     * These paths are computed once at class load and each ends in a slash; the folder builders
     * append another separator to the milabx path, and java.io.File collapses the doubled slash.
     */
    public static final String sMiLABXFilesExternallFolderPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + MILABXFILES_FOLDER_NAME + "/";

    public static final String sExperimentsExternallFolderPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + EXP_FOLDER_NAME + "/";

    public static final String sMibFilesExternallFolderPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + MIBFILES_FOLDER_NAME + "/";

    public static final String sAttachmentsFilesExternalFolderPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + ATTACHMENTFILES_FOLDER_NAME + "/";

    /**
     * One slot per task kind. The starters for export, import and experiment load cancel the task
     * held in their own slot before replacing it, and the export task's onPostExecute reads its
     * slot to decide whether to report an error.
     */
    private static MIBExportAsyncTask mMIBExportAsyncTask;

    private static MIBImportAsyncTask mMIBImportAsyncTask;

    private static LoadExperimentAsyncTask mLoadExperimentAsyncTask;

    private static LoadFolderAsyncTask mLoadFolderAsyncTask;

    private static MIBSaveExperimentAsyncTask mMIBSaveExperimentAsyncTask;

    /**
     * Creates an empty file, not a directory, called name inside the external folder and returns
     * it, or null on any failure. With a usable SD card the file is milabx/external/name on
     * external storage, creating milabx and external when missing; otherwise it lands in the
     * app-private directory returned by context.getDir. saveInputStreamToFile passes "temp.mib",
     * giving milabx/external/temp.mib.
     */
    public static File buildExternalExperimentFolder(String name, Context context) {
        File folder = null;
        try {
            if (SystemUtils.checkThatSdCardOk(true, true)) {
                File milabxesFolder = new File(sMiLABXFilesExternallFolderPath);

                if (milabxesFolder != null) {
                    // exists() is tested before mkdir because mkdir returns false for a directory
                    // that is already there, which would otherwise be taken as a failure.
                    if (!milabxesFolder.exists() && !milabxesFolder.mkdir())
                        return null;
                }

                File expFolder = new File(sMiLABXFilesExternallFolderPath + "/" + EXTERNAL_FILES_FOLDER_NAME + "/");
                if (expFolder != null) {
                    if (!expFolder.exists() && !expFolder.mkdir())
                        return null;
                }

                folder = new File(sMiLABXFilesExternallFolderPath + "/" + EXTERNAL_FILES_FOLDER_NAME
                        + "/" + name + "/");

                // An earlier file of the same name is deleted first because createNewFile returns
                // false when the path exists; this way the caller gets a fresh empty file.
                if (folder.exists())
                    folder.delete();

                boolean ok = folder.createNewFile();
                // A false result means the path still exists, for example when the delete above
                // did not succeed, and the method then gives up with null.
                if (!ok)
                    return null;
            } else {
                File expFolder = context.getDir(EXTERNAL_FILES_FOLDER_NAME, Context.MODE_PRIVATE);
                if (expFolder != null) {
                    // mkdirs creates any missing parents of the private directory in one call.
                    if (!expFolder.exists() && !expFolder.mkdirs()) 
                        return null;                     
                }

                folder = new File(expFolder, name);
                if (folder.exists())
                    folder.delete();

                boolean ok = folder.createNewFile();
                if (!ok)
                    return null;                    
            }
        } catch (IOException e) {
            // An IOException from createNewFile also ends in null, so callers only need a single
            // null check.
            return null;
        }
        return folder;
    }

    /**
     * Returns the directory of one experiment, named by expFolderName (callers pass the experiment
     * id as a string), after making sure it and its data, attachments and mibs subfolders exist;
     * null when any of them cannot be made. On a usable SD card the path is
     * milabx/experiments/<name>/ on external storage, otherwise <private experiments dir>/<name>/.
     * Existing folders and their content are left untouched, so repeated calls for the same id
     * keep returning the same directory.
     */
    public static File buildExperimentFolder(String expFolderName, Context context) {
        // Step1: get or create the experiment folder, on the SD card if available, else in internal storage
        File expDir = null;

        if (SystemUtils.checkThatSdCardOk(true, true)) {
            File milabxesFolder = new File(sMiLABXFilesExternallFolderPath);

            if (milabxesFolder != null) {
                // Same exists-then-mkdir pattern as in buildExternalExperimentFolder: an existing
                // milabx folder is accepted rather than treated as a failed mkdir.
                if (!milabxesFolder.exists() && !milabxesFolder.mkdir())
                    return null;
            }

            File expFolder = new File(sMiLABXFilesExternallFolderPath + File.separator + EXP_FOLDER_NAME + File.separator);
            if (expFolder != null) {
                if (!expFolder.exists() && !expFolder.mkdir())
                    return null;
            }

            expDir = new File(sMiLABXFilesExternallFolderPath + File.separator + EXP_FOLDER_NAME + File.separator + expFolderName
                    + File.separator);
            // mkdir, not mkdirs, is enough here because both parents were created just above.
            if (!expDir.exists() && !expDir.mkdir())
                return null;  
        } else {
            File expFolder = context.getDir(EXP_FOLDER_NAME, Context.MODE_PRIVATE);
            if (expFolder != null) {
                if (!expFolder.exists() && !expFolder.mkdirs())
                    return null;
            }

            // The experiment directory is built from the private folder's absolute path, and
            // mkdirs below creates it together with any missing parent.
            File internalpath = new File(expFolder.getAbsolutePath() + File.separator + expFolderName
                    + File.separator);

            if (internalpath != null) {
                if (!internalpath.exists() && !internalpath.mkdirs())
                    return null;
            }

            expDir = internalpath;
        }

        // Step2: inside experiment folder, create 3 folders: data, attachments and mibs
        File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                + File.separator);
        if (dataFolder != null) {
            if (!dataFolder.exists() && !dataFolder.mkdirs())
                return null;
        }  

        File attachementsFolder = new File(expDir.getAbsolutePath() + File.separator
                + ATTACHMENTFILES_FOLDER_NAME + File.separator);
        if (attachementsFolder != null) {
            if (!attachementsFolder.exists() && !attachementsFolder.mkdirs())
                return null;
        }        

        File mibFolder = new File(expDir.getAbsolutePath() + File.separator + MIBFILES_FOLDER_NAME
                + File.separator);
        if (mibFolder != null) {
            if (!mibFolder.exists() && !mibFolder.mkdirs())
                return null;
        }
        // The experiment root is returned, not the data folder; every caller appends
        // DATA_FOLDER_NAME itself to reach the points files.
        return expDir;
    }

    /**
     * Deletes the points file of one branch, data/<folder index>_<branchIndex>.points in the
     * experiment's directory; for folder index 2 and branchIndex 3 that is 2_3.points. branchIndex
     * must be the same 1-based position the savers used when they wrote the file.
     */
    public static boolean deleteBranch(Experiment experiment, Folder folder, Branch branch,
            int branchIndex, Context context) {
        // Because buildExperimentFolder creates what is missing, calling this for an experiment
        // that has no files yet leaves an empty directory tree behind.
        File expDir = buildExperimentFolder(String.valueOf(experiment.getId()), context);

        // if the data folder does not exist we return false
        File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                + File.separator);
        if (dataFolder != null && !dataFolder.exists())
            return false;

        String filename = Integer.toString(folder.getIndex()) + "_" + Integer.toString(branchIndex)
                + ".points";

        File file = new File(dataFolder.getAbsolutePath() + File.separator + filename);

        // A missing points file is not an error, and the result of delete is not checked, so true
        // comes back either way.
        if (file != null && file.exists())
            file.delete();
        return true;
    }

    /**
     * Deletes the points files of every branch in one folder. Names come from each branch's
     * 1-based position in the list, so three branches in folder index 1 map to 1_1, 1_2 and
     * 1_3.points; only the list's length decides which files go. Returns false only when the data
     * folder is absent.
     */
    public static boolean deleteFolder(Experiment experiment, Folder folder, List<Branch> branches,
            Context context) {
        File expDir = buildExperimentFolder(String.valueOf(experiment.getId()), context);

        // if the data folder does not exist we return false
        File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                + File.separator);
        if (dataFolder != null && !dataFolder.exists())
            return false;

        int branchIndex = 0;
        String filename = null;
        File file = null;

        for (Branch branch : branches) {
            // Pre-increment makes the first name use position 1, matching the numbering used when
            // the files were written.
            filename = Integer.toString(folder.getIndex()) + "_" + Integer.toString(++branchIndex)
                    + ".points";
            file = new File(dataFolder.getAbsolutePath() + File.separator + filename);

            if (file != null && file.exists())
                file.delete();
        }
        return true;
    }

    /**
     * Removes an experiment's points files, then its data, attachments and mibs folders and
     * finally the experiment directory itself. folderBranchesMap maps a folder index to that
     * folder's branches, and as in deleteFolder each list position gives a file name. Both return
     * paths give true, including when no data folder exists.
     */
    public static boolean deleteExperiment(Experiment experiment, HashMap<Integer, List<Branch>> folderBranchesMap,
            Context context) {
        // The experiment folder holds the data folder with the points files,
        // the attachments folder and the mibs folder.

        File expDir = buildExperimentFolder(String.valueOf(experiment.getId()), context);

        // if the data folder does not exist there is nothing to delete
        File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                + File.separator);
        if (dataFolder != null && !dataFolder.exists())
            return true;

        // Delete pointFiles
        int branchIndex, folderIndex;
        String filename = null;
        File file = null;

        // Points files are removed before their folder because File.delete only removes a
        // directory that is empty.
        for (Map.Entry<Integer, List<Branch>> entry : folderBranchesMap.entrySet()) {
            folderIndex = entry.getKey();
            List<Branch> branches = entry.getValue();
            // Branch numbering restarts at 1 for each folder, since file names are unique only
            // within a folder index.
            branchIndex = 0;

            for (Branch branch : branches) {
                filename = Integer.toString(folderIndex) + "_" + Integer.toString(++branchIndex)
                        + ".points";
                file = new File(dataFolder.getAbsolutePath() + File.separator + filename);

                if (file != null && file.exists())
                    file.delete();
            }
        }
        // Delete data folder
        dataFolder.delete();

        // Delete attachements folder
        File attachmentsFolder = new File(expDir.getAbsolutePath() + File.separator
                + ATTACHMENTFILES_FOLDER_NAME + File.separator);

        if (attachmentsFolder != null && attachmentsFolder.exists())
            attachmentsFolder.delete();

        // Delete mibs folder
        File mibsFolder = new File(expDir.getAbsolutePath() + File.separator + MIBFILES_FOLDER_NAME
                + File.separator);

        // The experiment directory is deleted after its subfolders, for the same empty-directory
        // reason.
        if (mibsFolder != null && mibsFolder.exists())
            mibsFolder.delete();

        // delete experiments folder
        expDir.delete();
        return true;
    }

    /**
     * Cancels the running export with interruption allowed and clears the slot; a cleared slot
     * also keeps that task's onPostExecute from posting the error notification.
     */
    public static void cancelShareExperimentFromHistory() {
        if (mMIBExportAsyncTask != null) {
            mMIBExportAsyncTask.cancel(true);
            mMIBExportAsyncTask = null;
        }
    }

    /**
     * Starts a background .mib export of the experiment after cancelling any export still in the
     * slot. The result arrives as the Finish notification carrying the file Uri, or as the share
     * error notification.
     */
    public static void shareExperimentFromHistory(Experiment experiment) {
        cancelShareExperimentFromHistory();
        mMIBExportAsyncTask = new MIBExportAsyncTask();
        mMIBExportAsyncTask.execute(experiment);
    }

    /**
     * Cancels the running import with interruption allowed and clears its slot.
     */
    public static void cancelImportExperimentToHistory() {
        if (mMIBImportAsyncTask != null) {
            mMIBImportAsyncTask.cancel(true);
            mMIBImportAsyncTask = null;
        }
    }

    /**
     * Copies the whole input stream into <external folder>/<fileName>.mib, replacing an earlier
     * file of that name, and returns that file or null on any failure. Data moves in 1024-byte
     * chunks through a buffered stream; the input stream itself is left open for the caller.
     */
    public static File saveInputStreamToFile(InputStream input, String fileName) {
        // Step1: We create the output file.
        Context context = MiLABXApplication.sharedInstance().getApplicationContext();
        File outputFile = buildExternalExperimentFolder(fileName + "." + MIB_EXPORT_FILE_EXTENSION, context);
        if (outputFile == null)
            return null;

        OutputStream bufferedOut = null;
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e1) {
            return null;
        }

        bufferedOut = new BufferedOutputStream(out);

        byte[] buffer = new byte[1024];
        int len;

        try {
            // read returns -1 at the end of the stream; only len bytes are written for each read,
            // so a short final chunk is not padded with stale buffer bytes.
            while((len = input.read(buffer)) != -1){
                bufferedOut.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Closing the buffered stream flushes its last bytes to the file; without this close
            // the tail of the copy could stay in memory.
            bufferedOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return outputFile;
    }

    /**
     * Imports a .mib that arrives as a stream: it is first written to temp.mib in the external
     * folder, then parsed by an import task into the active experiment. When the copy fails no
     * task starts and the external-load error notification is posted at once.
     */
    public static void importExperimentToHistory(InputStream inputStream) {
        File outputFile = saveInputStreamToFile(inputStream, TEMP_EXTERNAL_FILES_NAME);
        if (outputFile != null) {
            cancelImportExperimentToHistory();
            mMIBImportAsyncTask = new MIBImportAsyncTask();
            mMIBImportAsyncTask.execute(outputFile);
        } else {
            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(
                    DataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), null);
        }
    }

    /**
     * Writes the points files for the active folder of dataExperiment in the background. Unlike
     * the other starters no earlier save is cancelled; the slot simply takes the new task.
     */
    public static void saveExperiment(DataExperiment dataExperiment, Experiment experiment, Context context) {
        SaveExperimentParams params = new SaveExperimentParams(dataExperiment, experiment, context);
        mMIBSaveExperimentAsyncTask = new MIBSaveExperimentAsyncTask();
        mMIBSaveExperimentAsyncTask.execute(params);
    }

    /**
     * Rebuilds an archived experiment's folders and branches into the active experiment on a
     * background task, after cancelling an earlier experiment load.
     */
    public static void loadExperiment(Experiment experiment) {
        cancelLoadExperiment();
        mLoadExperimentAsyncTask = new LoadExperimentAsyncTask();
        mLoadExperimentAsyncTask.execute(experiment);
    }

    public static void cancelLoadExperiment() {
        if (mLoadExperimentAsyncTask != null) {
            mLoadExperimentAsyncTask.cancel(true);
            mLoadExperimentAsyncTask = null;
        }
    }

    /**
     * Starts a background task that rebuilds one archived folder and its branches into the active
     * experiment; cancelLoadExperiment runs before the new task is created.
     */
    public static void loadFolder(Folder folder) {
        cancelLoadExperiment();
        mLoadFolderAsyncTask = new LoadFolderAsyncTask();
        mLoadFolderAsyncTask.execute(folder);
    }

    /**
     * Cancels the running folder load with interruption allowed and clears its slot.
     */
    public static void cancelLoadFolder() {
        if (mLoadFolderAsyncTask != null) {
            mLoadFolderAsyncTask.cancel(true);
            mLoadFolderAsyncTask = null;
        }
    }

    /**
     * Copies one branch's points file to another experiment, folder and branch position, for
     * example from 3_1.points of one experiment to 1_2.points of another, creating the target's
     * directories when needed. Bytes are copied unchanged, so x values keep their divided, stored
     * form. Any exception, such as a missing source file, is swallowed, and the caller gets no
     * sign of it.
     */
    public static void copyFile(String experimentId, int folderIndex, int branchIndex,
            String toExperimentId, int toFolderIndex, int toBranchIndex, Context context) {
        try {
            // step1: create source file structure
            File expDir = buildExperimentFolder(experimentId, context);

            File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                    + File.separator);

            String filename = Integer.toString(folderIndex) + "_" + Integer.toString(branchIndex)
                    + ".points";

            File fileSource = new File(dataFolder.getAbsolutePath() + File.separator + filename);

            // step2: create target file structure
            File toExpDir = buildExperimentFolder(toExperimentId, context);

            File toDataFolder = new File(toExpDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                    + File.separator);

            String toFilename = Integer.toString(toFolderIndex) + "_" + Integer.toString(toBranchIndex)
                    + ".points";

            File fileTarget = new File(toDataFolder.getAbsolutePath() + File.separator
                    + toFilename);

            //create streams ad read/write bytes
            InputStream in = new FileInputStream(fileSource);
            // FileOutputStream truncates an existing target, so the copy replaces whatever points
            // were there.
            OutputStream out = new FileOutputStream(fileTarget);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Appends the points stored for one branch to dataBranch.getData(). Only the first line of the
     * file is read; its entries alternate x and y, and each x is multiplied by the TimeMultiplier
     * for the sampling rate of DataManager's active folder, undoing the division done by
     * saveBranch. Every failure is swallowed, and points added before the failure stay in the
     * branch.
     */
    public static void loadBranch(String experimentId, int folderIndex, int branchIndex, DataBranch dataBranch, Context context) {
        try {
            File expDir = buildExperimentFolder(experimentId, context);

            File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                    + File.separator);

            String filename = Integer.toString(folderIndex) + "_" + Integer.toString(branchIndex)
                    + ".points";

            File file = new File(dataFolder.getAbsolutePath() + File.separator + filename);

            // read the line of comma separated x,y values
            BufferedReader br = new BufferedReader(new FileReader(file));            
            // readLine returns null for an empty file; the split below then throws, and the catch
            // leaves the branch as it was.
            String line = br.readLine(); 
            br.close();

            // The line holds alternating x and y strings. The loop reads pairs while i <
            // arr.length: with 6 entries, i takes 1, 3 and 5, giving the pairs at 0/1, 2/3 and 4/5.
            String[] arr = line.split(",");
            // x values are stored divided by the time multiplier
            double timeMultiplier = AppUtils.getExperimentInterval(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingRate()).TimeMultiplier;

            // With an odd entry count the last x has no partner and is dropped: for 5 entries i
            // takes only 1 and 3. With a multiplier of 1000 the stored pair "0.5,2.0" becomes the
            // point (500, 2.0).
            for (int index = 0, i = 1; i < arr.length; i += 2, index = index + 2) {
                float xValue = Float.valueOf(arr[index]);
                float yValue = Float.valueOf(arr[i]);
                dataBranch.getData().add((float) (xValue * timeMultiplier), yValue);
            }
        } catch (Exception e) {            
        }
    }

    /**
     * Writes dataBranch's points to data/<folderIndex>_<branchIndex>.points as one line without a
     * newline, "x0,y0,x1,y1,...", creating the experiment folders when needed and replacing
     * earlier content. Each x is divided by the active folder's TimeMultiplier first, so a point
     * (2000, 3.5) with a multiplier of 1000 is stored as "2.0,3.5". Exceptions are swallowed.
     */
    public static void saveBranch(String experimentId, int folderIndex, int branchIndex, DataBranch dataBranch, Context context) {
        try {
            // we need to divide by timeMultuiplier and replace values as strings   
            float timeMultiplier = (float) AppUtils.getExperimentInterval(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingRate()).TimeMultiplier;

            File expDir = buildExperimentFolder(experimentId, context);

            File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                    + File.separator);

            String filename = Integer.toString(folderIndex) + "_" + Integer.toString(branchIndex)
                    + ".points";

            File file = new File(dataFolder.getAbsolutePath() + File.separator + filename);

            // createNewFile leaves an existing file alone; FileWriter then truncates it, so older
            // points never remain after a save.
            file.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));

            SensorData sensorData = dataBranch.getData();
            StringBuffer strBuffer = new StringBuffer();

            for (int index = 0; index < sensorData.size(); index++) {
                float xValue = sensorData.getAt(index).getX() / timeMultiplier;
                float yValue = sensorData.getAt(index).getY();
                // A comma goes only between points, and inside a point the x part carries its own
                // trailing comma, so the line never starts or ends with one; a branch with no
                // points gives an empty file.
                if (index != 0)
                    strBuffer.append(",");

                strBuffer.append(Float.toString(xValue) + (","));
                strBuffer.append(Float.toString(yValue));
            }
            
            writer.write(strBuffer.toString());
            writer.flush();
            writer.close();
        } catch (Exception e) {
        }
    }

    public static void cancelLoadBranch() {
    }
    
    /* ASYNCTASKS */

    private static class MIBExportAsyncTask extends AsyncTask<Experiment, Float, EnumSerializeExperimentResult> {

        /**
         * Uri of the written .mib file, passed from doInBackground to onPostExecute through this
         * static field; onPreExecute clears it so a run that fails early does not report the file
         * of an earlier run.
         */
        static Uri attachmentUri;

        /**
         * Exports one experiment to <experiment dir>/mibs/<nick>.mib. It first collects from
         * History the folders owned by the experiment and, for each, the branches it owns, keyed
         * by folder index and counted for progress; then it writes records. Each record is a tag
         * short and a size int followed by that many payload bytes; string records repeat their
         * byte length as an int before the UTF-8 bytes, so "Run1" gets size 8, then 4, then four
         * bytes.
         */
        @Override
        protected EnumSerializeExperimentResult doInBackground(Experiment... params) {
            Experiment experiment;
            List<Folder> expFolders;
            HashMap<Integer, List<Branch>> folderBranchesMap;
            int totalNumBranches;
            Context context;

            try {
                experiment = params[0];

                // 1a. First we fetch experiment folders
                long experimentId = experiment.getId();

                expFolders = new ArrayList<Folder>();

                // Folders and branches are matched by owner id against the full History lists, so
                // each folder makes one pass over every stored branch.
                List<Folder> folders = History.getInstance().getFolders();
                for (Folder folder : folders) {
                    if (folder.getOwnerId() == experimentId)
                        expFolders.add(folder);
                }

                // 1b. Then we get all the branches for this experiment

                List<Branch> branches;

                folderBranchesMap = new HashMap<Integer, List<Branch>>();

                Iterator<Folder> iter = expFolders.iterator();
                Folder folder = null;

                totalNumBranches = 0;

                while (iter.hasNext()) {
                    folder = iter.next();
                    long folderId = folder.getId();
                    branches = new ArrayList<Branch>();

                    List<Branch> tmpBranches = History.getInstance().getBranches();

                    for (Branch branch : tmpBranches) {
                        if (branch.getOwnerId() == folderId) {
                            branches.add(branch);
                            totalNumBranches++;
                        }
                    }
                    // The map is keyed by folder index, which the writing loop and the points file
                    // names use too; a second folder with the same index would replace the first
                    // one's entry.
                    folderBranchesMap.put(folder.getIndex(), branches);
                }

                // Step0: get context
                context  = MiLABXApplication.sharedInstance().getApplicationContext();
            } catch (Exception e) {
                // A failure while collecting folders and branches posts the share error
                // notification here, before any file is opened.
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.ErrorShareExperimentFromArchiveNotification
                        .toString(), null);
                return EnumSerializeExperimentResult.eOk;
            }

            try {
                // 2. We prepare out stream
                File expDir = buildExperimentFolder(String.valueOf(experiment.getId()), context);

                // the mib file is written to the mibs subfolder of the experiment folder
                File mibFile = new File(expDir.getAbsolutePath() + File.separator + MIBFILES_FOLDER_NAME
                        + File.separator + experiment.getExperimentNick() + "." + MIB_EXPORT_FILE_EXTENSION);

                attachmentUri = Uri.parse("file://" + mibFile.getAbsolutePath());

                // The experiment nick is used directly as the file name, and FileOutputStream
                // truncates an earlier export of the same nick.
                DataOutputStream outStream = new DataOutputStream(new FileOutputStream(mibFile));

                // 3. we read points data
                File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                        + File.separator);

                /* file header */
                outStream.writeShort(AppUtils.reverseShort((short) 0));
                // Together with the short written just above and the one below, this forms the
                // file header. The import rejects a file whose first short is not 0 and reads past
                // the int and the second short without using them.
                outStream.writeInt(AppUtils.reverseInt((int) 2));
                outStream.writeShort(AppUtils.reverseShort((short) 4));

                /* experiment nick */
                outStream.writeShort(AppUtils.reverseShort((short) 1));
                // Shorts, ints and doubles go through AppUtils.reverse helpers; the import reads
                // them back through the same helpers and decodes doubles as little-endian, so the
                // file's byte order follows those helpers rather than DataOutputStream's
                // big-endian order.
                byte[] bytes = experiment.getExperimentNick().getBytes("UTF-8");

                // Record size is the 4-byte count that follows plus the string bytes themselves.
                int i = bytes.length + 4;

                outStream.writeInt(AppUtils.reverseInt((int) i));
                outStream.writeInt(AppUtils.reverseInt((int) bytes.length));
                outStream.write(bytes, 0, bytes.length);

                /* we have a for for here for every folder. And inside another for for branches */
                int branchCurrentNumber = 0;

                Iterator<Folder> iter = expFolders.iterator();
                Folder folder = null;

                while (iter.hasNext()) {
                    folder = iter.next();

                    /* folder nick */
                    outStream.writeShort(AppUtils.reverseShort((short) 11));
                    // Per folder the order is nick (11), folder marker (10), has video (12), tag
                    // 826 and notes (1008). The import creates the folder on the nick record and
                    // the video and notes records need that folder, so the nick must stay first.
                    bytes = folder.getNick().getBytes("UTF-8");
                    i = bytes.length + 4;
                    outStream.writeInt(AppUtils.reverseInt((int) i));
                    outStream.writeInt(AppUtils.reverseInt((int) bytes.length));
                    outStream.write(bytes, 0, bytes.length);

                    /* folder */
                    outStream.writeShort(AppUtils.reverseShort((short) 10));
                    // Container markers carry size 0 and no payload; writeInt(0) needs no reversal
                    // because all four bytes are zero.
                    outStream.writeInt(0);

                    /* has video */
                    outStream.writeShort(AppUtils.reverseShort((short) 12));
                    i = 1;
                    outStream.writeInt(AppUtils.reverseInt((int) i));
                    boolean hasVideo = folder.getHasVideo();
                    // writeBoolean writes a single byte, matching the declared size of 1, and the
                    // import reads it back with readBoolean.
                    outStream.writeBoolean(hasVideo);

                    // The import reads the 4-byte payload of tag 826 and discards it.
                    outStream.writeShort(AppUtils.reverseShort((short) 826));
                    i = 4;
                    outStream.writeInt(AppUtils.reverseInt((int) i));
                    outStream.writeInt(AppUtils.reverseInt(-1));

                    /* folder notes */
                    outStream.writeShort(AppUtils.reverseShort((short) 1008));
                    // Null notes become an empty string, which gives a record of size 4 with a
                    // count of 0 and no text bytes.
                    String notes = (folder.getNotes() != null) ? folder.getNotes() : "";

                    bytes = notes.getBytes("UTF-8");
                    i = bytes.length + 4;
                    outStream.writeInt(AppUtils.reverseInt((int) i));
                    outStream.writeInt(AppUtils.reverseInt((int) bytes.length));
                    outStream.write(bytes, 0, bytes.length);

                    /* now we iterate over the branches for this folder */
                    int branchFolderNumber = 0;

                    // Branches are written in the order History returned them, and
                    // branchFolderNumber counts them from 1 to locate each one's points file.
                    List<Branch> dbBranches = folderBranchesMap.get(folder.getIndex());

                    for (Branch dbBranch : dbBranches) {
                        /* branch */
                        outStream.writeShort(AppUtils.reverseShort((short) 8));
                        outStream.writeInt(0);

                        /* default unit prefix */
                        outStream.writeShort(AppUtils.reverseShort((short) 804));
                        i = 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) dbBranch
                                .getDefaultUnitPrefix()));

                        /* branch name */
                        outStream.writeShort(AppUtils
                                .reverseShort((short) 800));
                        String nickName = (dbBranch.getNickName() != null) ? dbBranch.getNickName() : "";

                        bytes = nickName.getBytes("UTF-8");
                        i = bytes.length + 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) bytes.length));
                        outStream.write(bytes, 0, bytes.length);

                        /* sensor type */
                        outStream.writeShort(AppUtils
                                .reverseShort((short) 802));
                        i = 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) dbBranch.getLabmateId()));

                        /* global id */
                        outStream.writeShort(AppUtils
                                .reverseShort((short) 811));
                        i = 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) dbBranch.getGlobalId()));

                        /* branch unit */
                        outStream.writeShort(AppUtils
                                .reverseShort((short) 810));
                        String units = (dbBranch.getBranchUnit() != null) ? dbBranch.getBranchUnit() : "";

                        bytes = units.getBytes("UTF-8");
                        i = bytes.length + 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) bytes.length));
                        outStream.write(bytes, 0, bytes.length);

                        /* legend record enabled */
                        outStream
                        .writeShort(AppUtils.reverseShort((short) 812));
                        i = 1; // size of boolean
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeBoolean(dbBranch.getLegendRecordEnabled());

                        /* branch rate */
                        outStream
                        .writeShort(AppUtils.reverseShort((short) 813));
                        i = 4; // size of int
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        // The rate is cast to int, and the import uses that int as an index into
                        // EnumExperimentRate.values().
                        int rate = (int) dbBranch.getBranchRate();
                        outStream.writeInt(AppUtils.reverseInt((int) rate));

                        branchFolderNumber++;
                        // The file name uses the folder index and this 1-based branch position,
                        // the same scheme the savers and deleteFolder use.
                        File file = new File(dataFolder.getAbsolutePath() + File.separator
                                + Integer.toString(folder.getIndex()) + "_" + Integer.toString(branchFolderNumber) + ".points");

                        BufferedReader br = new BufferedReader(new FileReader(file));
                        // Only the first line is read, as in loadBranch; a missing points file
                        // throws and ends the export with an error.
                        String line = br.readLine(); 
                        br.close();

                        String[] arr = line.split(",");
                        // Entries alternate x and y, so six entries give pointsCount 3, a count
                        // record holding 3 and a value record of size 24.
                        int pointsCount = arr.length / 2;

                        /* x values */
                        outStream
                        .writeShort(AppUtils.reverseShort((short) 806));
                        outStream.writeInt(0);

                        outStream.writeShort(AppUtils.reverseShort((short) 1000));
                        i = 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) pointsCount));

                        outStream.writeShort(AppUtils.reverseShort((short) 1001));
                        i = pointsCount * 8;
                        outStream.writeInt(AppUtils.reverseInt((int) i));

                        // we write as doubble byte by byte
                        for (int index = 0; index < arr.length; index = index + 2) {
                            double xValue = Double.parseDouble(arr[index]);
                            outStream.writeDouble(AppUtils.reverseDouble(xValue));
                        }

                        // Min and max y are tracked while the y values are written; with no points
                        // they keep their starting values of Double.MAX_VALUE and
                        // -Double.MAX_VALUE.
                        double maxY = -Double.MAX_VALUE;

                        /* now we write measures =Y symbol*/
                        outStream
                        .writeShort(AppUtils.reverseShort((short) 807));
                        outStream.writeInt(0);

                        outStream.writeShort(AppUtils.reverseShort((short) 1000));
                        i = 4;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeInt(AppUtils.reverseInt((int) pointsCount));

                        outStream.writeShort(AppUtils.reverseShort((short) 1001));
                        i = pointsCount * 8;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        double yValue;
                        double minY = Double.MAX_VALUE;

                        for (int index = 1; index < arr.length; index = index + 2) {
                            yValue = Double.parseDouble(arr[index]);
                            outStream.writeDouble(AppUtils.reverseDouble(yValue));

                            if (minY > yValue) {
                                minY = yValue;
                            }
                            if (maxY < yValue) {
                                maxY = yValue;
                            }
                        }

                        /* min y */
                        outStream.writeShort(AppUtils.reverseShort((short) 808));
                        i = 8;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        outStream.writeDouble(AppUtils.reverseDouble((double) minY));

                        /* max y */
                        outStream.writeShort(AppUtils.reverseShort((short) 809));
                        i = 8;
                        outStream.writeInt(AppUtils.reverseInt((int) i));
                        // After this maximum, progress is published as a percentage of all
                        // branches: the first of four gives 25.0. With no branches the loop body
                        // never runs and nothing is published.
                        outStream.writeDouble(AppUtils.reverseDouble((double) maxY));

                        // now we notify of progess
                        publishProgress(((float) ++branchCurrentNumber / totalNumBranches) * 100);
                    }
                }

                // The stream is flushed and closed only on success; any exception goes to the
                // catch, which posts the share error notification and returns eUnExpectedError.
                outStream.flush();
                outStream.close();

            } catch (Exception e) {
                try {
                    DataManager
                    .sharedInstance()
                    .getEventHandler().defaulNotiftCenter
                    .postNotification(
                            DataManager.Notifications.ErrorShareExperimentFromArchiveNotification
                            .toString(), null);

                } catch (Exception e2) {
                    DataManager
                    .sharedInstance()
                    .getEventHandler().defaulNotiftCenter
                    .postNotification(
                            DataManager.Notifications.ErrorShareExperimentFromArchiveNotification
                            .toString(), null);
                    return EnumSerializeExperimentResult.eUnExpectedError;
                }
                return EnumSerializeExperimentResult.eUnExpectedError;
            }
            return EnumSerializeExperimentResult.eOk;
        }

        @Override
        protected void onPreExecute() {
            attachmentUri = null;
        }

        /**
         * On eOk posts the Finish notification with the Uri. Otherwise the error is posted only
         * while the static slot still holds a task that is not cancelled, so
         * cancelShareExperimentFromHistory, which clears the slot, keeps it quiet.
         */
        @Override
        protected void onPostExecute(EnumSerializeExperimentResult result) {
            if (EnumSerializeExperimentResult.eOk == result) {
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.FinishShareExperimentFromArchiveNotification
                        .toString(), attachmentUri);
            } else {
                if (mMIBExportAsyncTask != null && !mMIBExportAsyncTask.isCancelled()) {
                    DataManager
                    .sharedInstance()
                    .getEventHandler().defaulNotiftCenter
                    .postNotification(
                            DataManager.Notifications.ErrorShareExperimentFromArchiveNotification
                            .toString(), null);
                }
            }
        }

        /**
         * Forwards the first progress value, a percentage, as the payload of the progress
         * notification on the UI thread.
         */
        @Override
        protected void onProgressUpdate(Float... values) {
            DataManager
            .sharedInstance()
            .getEventHandler().defaulNotiftCenter
            .postNotification(
                    DataManager.Notifications.ProgressShareExperimentFromArchiveNotification
                    .toString(), values[0]);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Parses a .mib file into the active DataExperiment, adding a DataFolder for each folder nick
     * record and a DataBranch for each branch marker, then reports the outcome in onPostExecute.
     * The parse is one pass over tagged records that carries state between them: the current
     * folder and branch, the array type, the last count and the x values waiting for their y
     * values.
     */
    private static class MIBImportAsyncTask extends
    AsyncTask<File, Float, EnumDeserializeExperimentResult> {

        /**
         * Returns eOk after the whole file is read, and eFailed when the header short is not 0, a
         * size exceeds the bytes still available, or any exception occurs, for example a branch
         * field record before the first branch marker, which leaves dataBranch null.
         */
        @Override
        protected EnumDeserializeExperimentResult doInBackground(File... params) {               
            try {
                File inputFile = params[0];
                EnumArrayTypes arrayType = EnumArrayTypes.eNone;

                // buffer for the 8 byte values
                byte[] buffer = new byte[8];
                byte[] strBytes;
                // bytes of the last branch name or unit read
                byte[] lastBytes = null;

                // The current branch's x values are held here until its y values arrive, and only
                // then are both turned into points.
                double[] xValues = null;
                double[] yValues = null;

                FileInputStream fileStream = new FileInputStream(inputFile);
                DataInputStream inStream = new DataInputStream(fileStream);

                int count = 0;

                // Folders are appended to whatever experiment DataManager holds as active; nothing
                // in it is cleared first.
                DataExperiment dataExperiment = DataManager.sharedInstance().getActiveExperiment();
                DataFolder folder = null;
                DataBranch dataBranch = null;

                // 1. First we check the header, its first value must be 0
                if (AppUtils.reverseShort(inStream.readShort()) != 0) {
                    inStream.close();
                    fileStream.close();

                    return EnumDeserializeExperimentResult.eFailed;
                }

                // The header's int and short are read and not used; length is reassigned for every
                // record in the loop.
                int length = AppUtils.reverseInt(inStream.readInt());
                AppUtils.reverseShort(inStream.readShort());

                // For a FileInputStream, available() gives the bytes left in the file, which the
                // size checks below rely on.
                while (inStream.available() > 0) {
                    short flag = AppUtils.reverseShort(inStream.readShort());
                    length = AppUtils.reverseInt(inStream.readInt());

                    // A size larger than what remains means a truncated file, so parsing stops
                    // with eFailed before reading past its end.
                    if (inStream.available() < length) {
                        return EnumDeserializeExperimentResult.eFailed;
                    }

                    // Each case must consume exactly its payload or skip it, so that the next
                    // readShort lands on a tag; known cases read their payload by type rather than
                    // by the size field.
                    switch (flag) {
                    case 1: // experiment nick
                        // The experiment nick is read only to move past it; lastBytes is cleared
                        // so a later folder marker does not take a branch name or unit as its
                        // folder name.
                        count = AppUtils.reverseInt(inStream.readInt());
                        if (!isAvailable(inStream, count))
                            return EnumDeserializeExperimentResult.eFailed;
                        strBytes = new byte[count];
                        inStream.readFully(strBytes, 0, count);
                        lastBytes = null;
                        continue;
                    case 10: // folder
                        // A folder marker creates a folder only when none exists yet, naming it
                        // from lastBytes or "". In files from the export the nick record (11)
                        // comes first, so this path only acts for files that open a folder without
                        // a nick.
                        if (folder == null) {
                            folder = new DataFolder(dataExperiment, lastBytes != null ? new String(lastBytes, "UTF-8") : "", true);
                            dataExperiment.addDataFolder(folder);
                        }
                        continue;
                    case 11: // folder nick
                        count = AppUtils.reverseInt(inStream.readInt());
                        if (!isAvailable(inStream, count))
                            return EnumDeserializeExperimentResult.eFailed;
                        strBytes = new byte[count];
                        inStream.readFully(strBytes, 0, count);
                        // Every nick record starts a new folder, which all later folder and branch
                        // records attach to.
                        folder = new DataFolder(dataExperiment, new String(strBytes, "UTF-8"), true);
                        dataExperiment.addDataFolder(folder);
                        lastBytes = null;
                        continue;
                    case 12: // has video
                        // Needs a folder already; a has-video record before any folder throws and
                        // fails the import.
                        folder.setHasVideo(inStream.readBoolean());
                        continue;
                    // The array markers 806, 807, 816 and 823 only set arrayType; the following
                    // 1000 and 1001 records carry the count and the data.
                    case 806: // x values follow
                        arrayType = EnumArrayTypes.eX;
                        continue;
                    case 807: // y values follow
                        arrayType = EnumArrayTypes.eY;
                        continue;
                    case 808: // min y
                        // The stored minimum and maximum y are read and dropped.
                        inStream.readFully(buffer, 0, 8);
                        continue;
                    case 809: // max y
                        inStream.readFully(buffer, 0, 8);
                        continue;
                    case 810: // branch unit
                        count = AppUtils.reverseInt(inStream.readInt());
                        if (!isAvailable(inStream, count))
                            return EnumDeserializeExperimentResult.eFailed;
                        // Unit and name bytes are kept in lastBytes, which a later folder marker
                        // may use as a folder name when no folder exists yet.
                        lastBytes = new byte[count];
                        inStream.readFully(lastBytes, 0, count);
                        dataBranch.setBranchUnit(new String(lastBytes, "UTF-8"));
                        continue;
                    case 811: // global id
                        dataBranch.setGlobalId(AppUtils.reverseInt(inStream.readInt()));
                        continue;
                    case 812: // legend record enabled
                        dataBranch.setLegendReccordEnabled(inStream.readBoolean());
                        continue;
                    case 813: // branch rate
                        if (dataBranch != null) {
                            // The int indexes EnumExperimentRate.values(); an index out of range
                            // throws and fails the whole import.
                            dataBranch.setRate(EnumExperimentRate.values()[AppUtils.reverseInt(inStream.readInt())]);
                        }
                        continue;
                    case 815:
                        continue;
                    case 816:
                        arrayType = EnumArrayTypes.eSyncedData;
                        continue;
                    case 823:
                        arrayType = EnumArrayTypes.eMidPoints;
                        continue;
                    case 824:
                        // Tags 824 and 826 carry a 4-byte value that is read and discarded.
                        inStream.readInt();
                        continue;
                    case 825: // start sample index
                        dataBranch.setStartSampleIndex(AppUtils.reverseInt(inStream.readInt()));
                        continue;
                    case 826:
                        inStream.readInt();
                        continue;
                    case 1000: // values count
                        // The count stays in effect for the next 1001 record; 3 here makes the
                        // next x or y array read 24 bytes.
                        count = AppUtils.reverseInt(inStream.readInt());
                        continue;
                    case 1001: // values
                        switch (arrayType) {
                        case eX:
                            // The long cast keeps count * 8 from overflowing int for a huge count,
                            // and a negative count fails isAvailable.
                            if (!isAvailable(inStream, (long) count * 8))
                                return EnumDeserializeExperimentResult.eFailed;
                            xValues = new double[count];
                            for (int i = 0; i < count; i++) {
                                inStream.readFully(buffer, 0, 8);
                                // Each double is decoded from 8 little-endian bytes, the order the
                                // export's reverseDouble produces for the file.
                                xValues[i] = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                                        .getDouble();
                            }
                            break;
                        case eY:
                            if (!isAvailable(inStream, (long) count * 8))
                                return EnumDeserializeExperimentResult.eFailed;
                            yValues = new double[count];
                            for (int i = 0; i < count; i++) {
                                inStream.readFully(buffer, 0, 8);
                                yValues[i] = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                                        .getDouble();
                            }
                            // Points are attached as soon as y values follow x values; the pair
                            // count is the shorter array's length, so 4 x and 3 y values give 3
                            // points, each cast to float.
                            if (xValues != null) {
                                dataBranch.createSensorData(dataBranch.getEnumDataOrigen());
                                
                                for (int i = 0, size = Math.min(xValues.length, yValues.length); i < size; i++) 
                                    dataBranch.getData().add((float)xValues[i], (float)yValues[i]);
                            }
                            break;
                        case eMidPoints:
                            for (int i = 0; i < count; i++) {
                            }
                            // Mid-point and synced arrays are skipped whole using the record size.
                            inStream.skipBytes(length);
                            break;
                        case eSyncedData:
                            for (int i = 0; i < count; i++) {
                            }
                            inStream.skipBytes(length);
                            break;
                        default:
                            break;
                        }
                        continue;
                    case 1008: // folder notes
                        count = AppUtils.reverseInt(inStream.readInt());
                        if (!isAvailable(inStream, count))
                            return EnumDeserializeExperimentResult.eFailed;
                        strBytes = new byte[count];
                        inStream.readFully(strBytes, 0, count);
                        // Needs a current folder; a notes record before any folder fails the
                        // import.
                        folder.setNotes(new String(strBytes, "UTF-8"));
                        continue;
                    case 1009: // data origin
                        // As with the rate, the int indexes the enum's values(), and an index out
                        // of range fails the import.
                        EnumDataOrigen dataOrigin = EnumDataOrigen.values()[AppUtils
                                                                            .reverseInt(inStream.readInt())];
                        dataBranch.setEnumDataOrigen(dataOrigin);
                        continue;
                    case 1010:
                        // Tag 1010 holds a short, which is read and dropped.
                        AppUtils.reverseShort(inStream.readShort());
                        continue;
                    case 8: // branch start, the previous branch gets its points
                        // Resetting x and y after the new branch is created keeps one branch's
                        // arrays from being attached to the next.
                        if (dataBranch != null && xValues != null && yValues != null) {
                            dataBranch.createSensorData(dataBranch.getEnumDataOrigen());

                            for (int i = 0, size = Math.min(xValues.length, yValues.length); i < size; i++) 
                                dataBranch.getData().add((float)xValues[i], (float)yValues[i]);
                        }
                        // Needs a current folder; a branch marker before any folder fails the
                        // import.
                        dataBranch = new DataBranch(folder, true);
                        folder.addBranch(dataBranch);
                        xValues = null;
                        yValues = null;
                        continue;
                    case 800: // branch name
                        count = AppUtils.reverseInt(inStream.readInt());
                        if (!isAvailable(inStream, count))
                            return EnumDeserializeExperimentResult.eFailed;
                        lastBytes = new byte[count];
                        inStream.readFully(lastBytes, 0, count);
                        dataBranch.setBranchName(new String(lastBytes, "UTF-8"));
                        continue;
                    case 802: // sensor type
                        dataBranch.setSensorType(EnumSensors.toEnum(AppUtils.reverseInt(inStream.readInt())));
                        continue;
                    case 804: // default unit prefix
                        int unitPrefix = AppUtils.reverseInt(inStream.readInt());
                        // The same index selects both the base and the default prefix, with
                        // getenUnitStateVal supplying the matching value for each.
                        dataBranch.setDefaultUnitPrefix(EnumUnitState.values()[unitPrefix], 
                                AppUtils.getenUnitStateVal(EnumUnitState.values()[unitPrefix]), 
                                EnumUnitState.values()[unitPrefix], 
                                AppUtils.getenUnitStateVal(EnumUnitState.values()[unitPrefix]));
                        continue;
                    default:
                        // Unknown tags are skipped by their size, so records this parser does not
                        // know do not stop the import.
                        inStream.skipBytes(length);
                        continue;
                    }
                }

                inStream.close();
                fileStream.close();

                // set the first folder as active
                ArrayList<DataFolder> folders = dataExperiment.getFolders();

                if (folders.size() > 0) {
                    DataFolder dFolder = folders.get(0);
                    dataExperiment.setActiveFolder(dFolder);
                }
                return EnumDeserializeExperimentResult.eOk;
            } catch (Exception e) {
                return EnumDeserializeExperimentResult.eFailed;
            }
        }

        /**
         * True when size is not negative and not above the remaining bytes; with 10 bytes left, 10
         * passes while 11 and -1 fail.
         */
        private static boolean isAvailable(DataInputStream inStream, long size) throws IOException {
            return size >= 0 && size <= inStream.available();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Float... values) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(EnumDeserializeExperimentResult result) {
            // On eOk the Finish notification is posted with a null payload.
            if (EnumDeserializeExperimentResult.eOk == result) {
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.FinishLoadExternalExperimentNotification
                        .toString(), null);
            } else {
                // The error notification depends on this task's own state: a failed import
                // posts it unless this task was cancelled.
                if (!isCancelled()) {
                    DataManager
                    .sharedInstance()
                    .getEventHandler().defaulNotiftCenter
                    .postNotification(
                            DataManager.Notifications.ErrorLoadExternalExperimentNotification
                            .toString(), null);
                }
            }
        }
    }

    enum EnumSerializeRequestSource {
        eActiveExperimentSection, 
        eHistoryExperimentSection, 
        eAutoSave
    }

    /**
     * The export task shown here returns eOk or eUnExpectedError.
     */
    enum EnumSerializeExperimentResult {
        eOk,
        eCanceled,
        eUnExpectedError,
        eSaveDataDialogOk,
        eCloseAppDialogOk,
        eDeleteExperimentDialogOk,
        eFileOverrideDialogOk,
        eSaveIconClickOk,
        eAutoSaveOk,
        eSaveDataDialogFailed,        
        eCloseAppDialogFailed, 
        eDeleteExperimentDialogFailed,
        eFileOverrideDialogFailed,
        eSaveIconClickFailed,
        eAutoSaveFailed
    }

    /**
     * Which array the next 1001 value record fills; a marker sets it and it stays until another
     * marker changes it.
     */
    enum EnumArrayTypes {
        eNone,
        eX,
        eY,
        eMidPoints,
        eSyncedData

    }

    /**
     * Result shared by the import, load and save tasks; the tasks here return only eOk or eFailed.
     */
    enum EnumDeserializeExperimentResult {
        eOk, 
        eOk_temp, 
        eFailed, 
        eCanceled
    }

    /**
     * Rebuilds an archived experiment from History into the active DataExperiment: one DataFolder
     * per stored folder and one DataBranch per stored branch, filled with its points through
     * loadBranch and with any prediction points, publishing progress after each branch.
     */
    private static class LoadExperimentAsyncTask extends AsyncTask<Experiment, Float, EnumDeserializeExperimentResult> {

        /**
         * Static so onPostExecute can send the loaded experiment with its notification; a second
         * load overwrites it.
         */
        static Experiment mExperiment;

        @Override
        protected EnumDeserializeExperimentResult doInBackground(Experiment... params) {               
            try {
                DataExperiment dataExperiment = DataManager.sharedInstance().getActiveExperiment();
                mExperiment = params[0];

                //get folder and branches to restore
                List<Folder> folders = History.getInstance().getFoldersForExperiment(mExperiment);
                // Branches come keyed by folder index and are matched below through
                // folder.getIndex().
                HashMap<Integer, List<Branch>> folderbranches = History.getInstance().getAllBranchesForExperiment(mExperiment);

                // get folders
                if (folders == null) {
                    // A null folder list means there is nothing to load, and it is reported as
                    // success.
                    return EnumDeserializeExperimentResult.eOk;
                }

                // get number of branches
                int numberOfBranches = 0;
                // Total branch count over all folders, used as the progress denominator.
                Iterator<Map.Entry<Integer, List<Branch>>> iterator = folderbranches.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<Integer, List<Branch>> mentry = iterator.next();
                    List<Branch> bbranches = mentry.getValue();
                    numberOfBranches += bbranches.size();
                }

                // create current count
                int currentCount = 0;

                // Step0: get context
                Context context  = MiLABXApplication.sharedInstance().getApplicationContext();

                for (Folder folder : folders) {
                    // Folder settings are copied from the History row, with the stored sampling
                    // rate and its unit turned back into enums through fromValue and toEnum.
                    DataFolder dFolder = new DataFolder(DataManager.sharedInstance().getActiveExperiment(), folder.getNick(), true);
                    dFolder.setHasVideo(folder.getHasVideo());
                    dFolder.setDuration((int) folder.getDuration());
                    dFolder.setSamplingRate((EnumExperimentRate.fromValue(folder.getSampleRate())));
                    dFolder.setSamplingType(folder.getSampleType());
                    dFolder.setIsPredictionOn(folder.getPredictionOn());
                    dFolder.setNotes(folder.getNotes());
                    dFolder.setSamplingRateUnit(EnumSamplingRateUnit.toEnum(folder.getSampleRateUnit()));
                    dFolder.setIsActive(true);

                    dataExperiment.addDataFolder(dFolder);

                    //get branches
                    List<Branch> fbranches = folderbranches.get(folder.getIndex());

                    if (fbranches != null) {
                        // branchIndex counts from 1 within each folder, matching the points file
                        // names the savers wrote.
                        int branchIndex = 0;
                        for (Branch dbBranch2 : fbranches) {
                            //create and configure branch
                            ConnectedSensorParameters properties = 
                                    new ConnectedSensorParameters(0, 0, dbBranch2.getLabmateId(), 0, 0, 0, null, 0);
                            // Sensor info is looked up from the stored labmate id, while the other
                            // constructor values stay at 0 or null.
                            properties.setSensorInfo(LoggerEventHandler.sharedInstance().getSensorParameters(EnumSensors.toEnum(dbBranch2.getLabmateId())));

                            DataBranch dataBranch = new DataBranch(dFolder, 
                                    properties, 
                                    dbBranch2.getMeasurementIndex(),                            		
                                    dbBranch2.getViewIndex(), 
                                    EnumDataOrigen.fromValue(dbBranch2.getBranchOrigen()));

                            //set branch properties
                            dataBranch.setBranchName(dbBranch2.getNickName() != null ? dbBranch2.getNickName() : "");
                            dataBranch.setPlotColor(dbBranch2.getColor());
                            dataBranch.setDefaultUnitPrefix(EnumUnitState.fromValue((int) dbBranch2.getBaseUnitPrefix()), dbBranch2.getBaseUnitPrefixValue(), 
                                    EnumUnitState.fromValue(dbBranch2.getDefaultUnitPrefix()), dbBranch2.getDefaultUnitPrefixValue());
                            dataBranch.setBranchUnit(dbBranch2.getBranchUnit());
                            dataBranch.setEnumDataOrigen(EnumDataOrigen.fromValue(dbBranch2.getBranchOrigen()));
                            dataBranch.setGlobalId(dbBranch2.getGlobalId());
                            dataBranch.setLegendReccordEnabled(dbBranch2.getLegendRecordEnabled());

                            dataBranch.setPlotColor(dbBranch2.getColor());
                            // loadBranch swallows its own failures, so a missing points file gives
                            // a branch without points and does not stop the load.
                            loadBranch(String.valueOf(mExperiment.getId()), folder.getIndex(), ++branchIndex, dataBranch, context);

                            // prediction
                            String predData = dbBranch2.getBranchPredictionPoints();

                            if (predData != null && predData.length() != 0) {
                                dFolder.setIsPredictionOn(true);

                                // Prediction points are stored as alternating x and y. index and i
                                // advance together, so each pair is arr[index] and arr[index+1];
                                // with an odd count arr[i+1] runs past the end, and that exception
                                // ends the whole load with eFailed.
                                String arr[] = predData.split(",");

                                if (arr != null && arr.length != 0) {
                                    LineDataSet predDataSet = new LineDataSet(new ArrayList<Entry>(), null);

                                    for (int index = 0, i = 0; index < arr.length; i += 2, index = index + 2) {
                                        float xValue = Float.valueOf(arr[index]);
                                        float yValue = Float.valueOf(arr[i+1]);
                                        predDataSet.addEntry(Entry.getInstance(xValue,yValue));
                                    }
                                    
                                    predDataSet.setColor(dataBranch.getPlotColor());
                                    dataBranch.setPredictionDataSet(predDataSet);
                                }
                            }
                            // The branch is added before progress is published; with three
                            // branches in all, the values are about 33.3, 66.7 and 100.
                            dFolder.addBranch(dataBranch);
                            // notify current progress
                            publishProgress((float) ++currentCount / numberOfBranches * 100);
                        }
                    }
                }

                // set the first folder as active
                if (dataExperiment.getFoldersCount() != 0) {
                    // Folders were appended to the active experiment, so position 0 is a
                    // pre-existing folder when there was one.
                    DataFolder dFolder = dataExperiment.getFolders().get(0);
                    dataExperiment.setActiveFolder(dFolder);
                }
            } catch (Exception e) {
                // Any exception, such as a null branch map or bad prediction data, yields eFailed,
                // and the folders added so far stay in the experiment.
                return EnumDeserializeExperimentResult.eFailed;
            }
            return EnumDeserializeExperimentResult.eOk;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            DataManager
            .sharedInstance()
            .getEventHandler().defaulNotiftCenter
            .postNotification(
                    DataManager.Notifications.ProgressLoadExperimentFromArchiveNotification
                    .toString(), values[0]);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(EnumDeserializeExperimentResult result) {
            // Both notifications carry mExperiment; the error one is skipped for a cancelled task.
            if (EnumDeserializeExperimentResult.eOk == result) {
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.FinishLoadExperimentFromArchiveNotification
                        .toString(), mExperiment);
            } else {
                if (!isCancelled()) {
                    DataManager
                    .sharedInstance()
                    .getEventHandler().defaulNotiftCenter
                    .postNotification(
                            DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification
                            .toString(), mExperiment);
                }
            }
        }
    }

    /**
     * Loads one archived folder into the active experiment the same way the experiment loader
     * handles each folder, then makes that folder active.
     */
    private static class LoadFolderAsyncTask extends AsyncTask<Folder, Float, EnumDeserializeExperimentResult> {

        /**
         * Static so onPostExecute can send the folder with its notifications; a second load
         * overwrites it.
         */
        static Folder mFolder;

        @Override
        protected EnumDeserializeExperimentResult doInBackground(Folder... params) {               
            try {
                List<Branch> dbBranches;                

                // Step0: get context
                Context context  = MiLABXApplication.sharedInstance().getApplicationContext();

                DataExperiment dataExperiment = DataManager.sharedInstance().getActiveExperiment();
                mFolder = params[0];

                //get folder and branches to restore
                Experiment dbExperiment = History.getInstance().getExperimentForFolder(mFolder);
                // The owning experiment is looked up only for its id, which names the directory
                // holding the points files.
                dbBranches = History.getInstance().getBranchesForFolder(mFolder);

                DataFolder dFolder = new DataFolder(DataManager.sharedInstance().getActiveExperiment(), mFolder.getNick(), true);
                dFolder.setHasVideo(mFolder.getHasVideo());

                dFolder.setDuration((int) mFolder.getDuration());
                dFolder.setSamplingRate((EnumExperimentRate.fromValue(mFolder.getSampleRate())));
                dFolder.setSamplingType(mFolder.getSampleType());
                dFolder.setIsPredictionOn(mFolder.getPredictionOn());
                dFolder.setNotes(mFolder.getNotes());
                dFolder.setSamplingRateUnit(EnumSamplingRateUnit.toEnum(mFolder.getSampleRateUnit()));
                dFolder.setIsActive(true);

                dataExperiment.addDataFolder(dFolder);

                // The folder's branch count is the progress denominator, so the last branch
                // reports 100.
                int numberOfBranches = dbBranches.size();
                
                //get branches
                if (dbBranches != null) {
                    int currentCount = 0;
                    // Points files are numbered 1, 2 and so on by each branch's position in this
                    // list.
                    int branchIndex = 0;
                    
                    for (Branch dbBranch : dbBranches) {                    	
                        //create and configure branch
                        ConnectedSensorParameters properties = 
                                new ConnectedSensorParameters(0, 0, dbBranch.getLabmateId(), 0, 0, 0, null, 0);
                        properties.setSensorInfo(LoggerEventHandler.sharedInstance().getSensorParameters(EnumSensors.toEnum(dbBranch.getLabmateId())));

                        DataBranch dataBranch = new DataBranch(dFolder, 
                                properties, 
                                dbBranch.getMeasurementIndex(),
                                dbBranch.getViewIndex(), 
                                EnumDataOrigen.fromValue(dbBranch.getBranchOrigen()));

                        //set branch properties
                        dataBranch.setBranchName(dbBranch.getNickName() != null ? dbBranch.getNickName() : "");
                        dataBranch.setPlotColor(dbBranch.getColor());
                        dataBranch.setDefaultUnitPrefix(EnumUnitState.fromValue((int)dbBranch.getBaseUnitPrefix()), dbBranch.getBaseUnitPrefixValue(), 
                                EnumUnitState.fromValue(dbBranch.getDefaultUnitPrefix()), dbBranch.getDefaultUnitPrefixValue());
                        dataBranch.setBranchUnit(dbBranch.getBranchUnit());
                        dataBranch.setEnumDataOrigen(EnumDataOrigen.fromValue(dbBranch.getBranchOrigen()));
                        dataBranch.setGlobalId(dbBranch.getGlobalId());
                        dataBranch.setLegendReccordEnabled(dbBranch.getLegendRecordEnabled());

                        dataBranch.setPlotColor(dbBranch.getColor());
                        loadBranch(String.valueOf(dbExperiment.getId()), mFolder.getIndex(), ++branchIndex, dataBranch, context);

                        // prediction
                        String predData = dbBranch.getBranchPredictionPoints();

                        if (predData != null && predData.length() != 0) {
                            dFolder.setIsPredictionOn(true);

                            String arr[] = predData.split(",");

                            if (arr != null && arr.length != 0) {
                                LineDataSet predDataSet = new LineDataSet(new ArrayList<Entry>(), null);

                                for (int index = 0, i = 0; index < arr.length; i += 2, index = index + 2) {
                                    float xValue = Float.valueOf(arr[index]);
                                    float yValue = Float.valueOf(arr[i+1]);
                                    predDataSet.addEntry(Entry.getInstance(xValue,yValue));
                                }
                                
                                predDataSet.setColor(dataBranch.getPlotColor());
                                dataBranch.setPredictionDataSet(predDataSet);
                            }
                        }
                        dFolder.addBranch(dataBranch);
                        // notify current progress
                        publishProgress((float) ++currentCount / numberOfBranches * 100);
                    }
                }

                // set the loaded folder as active
                if (dataExperiment.getFoldersCount() != 0) {
                    // The new folder is found by identity in the experiment's folder list, and
                    // that index is made active.
                    dataExperiment.setActiveFolderAtIndex(dataExperiment.getFolders().indexOf(dFolder)); 
                }
            } catch (Exception e) {
                // A failure posts the folder error notification from here, and the task still
                // returns eOk.
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.ErrorLoadFolderFromArchiveNotification
                        .toString(), mFolder);
            }
            return EnumDeserializeExperimentResult.eOk;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            DataManager
            .sharedInstance()
            .getEventHandler().defaulNotiftCenter
            .postNotification(
                    DataManager.Notifications.ProgressLoadFolderFromArchiveNotification
                    .toString(), values[0]);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(EnumDeserializeExperimentResult result) {
            // On eOk the Finish notification carries mFolder.
            if (EnumDeserializeExperimentResult.eOk == result) {
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.FinishLoadFolderFromArchiveNotification
                        .toString(), mFolder);
            } else {
                if (mMIBExportAsyncTask != null && !mMIBExportAsyncTask.isCancelled()) {
                    DataManager
                    .sharedInstance()
                    .getEventHandler().defaulNotiftCenter
                    .postNotification(
                            DataManager.Notifications.ErrorLoadFolderFromArchiveNotification
                            .toString(), mFolder);
                }
            }
        }
    }

    /**
     * Bundles the three inputs of a save, because AsyncTask.execute passes values of a single
     * parameter type.
     */
    private static class SaveExperimentParams {

        DataExperiment dataExperiment;

        Experiment experiment;

        Context context;

        public SaveExperimentParams(DataExperiment dataExperiment, Experiment experiment,
                Context context) {
            this.dataExperiment = dataExperiment;
            this.experiment = experiment;
            this.context = context;
        }        
    }

    /**
     * Writes the points files of the active folder's branches in the same one-line x,y format as
     * saveBranch, then reports Finish or Error from onPostExecute.
     */
    private static class MIBSaveExperimentAsyncTask extends AsyncTask<SaveExperimentParams, Float, EnumDeserializeExperimentResult> {
        @Override
        protected EnumDeserializeExperimentResult doInBackground(SaveExperimentParams... params) {               
            DataExperiment dataExperiment = params[0].dataExperiment;
            Experiment experiment = params[0].experiment;
            Context context = params[0].context;

            try {
                // x values are stored divided by the time multiplier
                float timeMultiplier = (float) AppUtils.getExperimentInterval(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingRate()).TimeMultiplier;
                
                // Step1: get the experiment folder
                File expDir = buildExperimentFolder(String.valueOf(experiment.getId()), context);
                // The multiplier above comes from DataManager's active experiment, not from the
                // dataExperiment parameter, and the experiment directory is named by the History
                // experiment's id.
                if (expDir == null)
                    return EnumDeserializeExperimentResult.eFailed;

                // Step2. Get data folder
                File dataFolder = new File(expDir.getAbsolutePath() + File.separator + DATA_FOLDER_NAME
                        + File.separator);        
                
                // A missing data folder is created here; when that fails the task ends early
                // without writing any file.
                if (dataFolder != null && !dataFolder.exists())
                    if (!dataFolder.mkdirs())
                        return EnumDeserializeExperimentResult.eOk;
                
                DataFolder currentFolder = dataExperiment.getActiveFolder();                    
                // The folder index is the active folder's 1-based position in the list: the second
                // folder gives 2, so its branches go to 2_1.points, 2_2.points and so on. An
                // active folder not in the list gives 0.
                int folderIndex = dataExperiment.getFolders().indexOf(currentFolder) + 1;
                int branchIndex = 0;                  
                
                Iterator<DataBranch> iter = currentFolder.getDataBranches().iterator();
                DataBranch branch = null;
                
                while (iter.hasNext()) {   
                    branch = iter.next();                       
                    String filename = Integer.toString(folderIndex) + "_" + Integer.toString(++branchIndex)
                            + ".points";
                    
                    File file = new File(dataFolder.getAbsolutePath() + File.separator + filename);
                    // createNewFile keeps an existing file and FileWriter then truncates it, so
                    // each save replaces the branch's earlier points.
                    file.createNewFile();
                    
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));

                    // get points
                    SensorData sensorData = branch.getData();
                    StringBuffer strBuffer = new StringBuffer();
                    
                    for (int index = 0; index < sensorData.size(); index++) {
                        float xValue = sensorData.getAt(index).getX() / timeMultiplier;
                        float yValue = sensorData.getAt(index).getY();
                        // Same separator rule as saveBranch: commas appear only between points and
                        // between the x and y of one point.
                        if (index != 0)
                            strBuffer.append(",");

                        strBuffer.append(Float.toString(xValue) + (","));
                        strBuffer.append(Float.toString(yValue));
                    }
                    
                    writer.write(strBuffer.toString());
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {               
                // Any exception returns eFailed, and files already written for earlier branches
                // stay on disk.
                return EnumDeserializeExperimentResult.eFailed;
            }
            return EnumDeserializeExperimentResult.eOk;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(EnumDeserializeExperimentResult result) {
            // Posts Finish or Error with no payload; unlike the other tasks, the error here does
            // not depend on cancellation.
            if (EnumDeserializeExperimentResult.eOk == result) {
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.FinishMIBSaveExperimentAsyncTask
                        .toString(), null);
            } else {
                DataManager
                .sharedInstance()
                .getEventHandler().defaulNotiftCenter
                .postNotification(
                        DataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString()
                        , null);
            }
        }
    }
}
