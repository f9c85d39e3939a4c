/*
 * Stores MiLABX experiments on disk and moves them in and out of the app. It builds the storage
 * folders, saves each run's points, modes and calculations as small text files, packs experiments
 * into binary .mib or .mie record files for sharing, and parses such files back into an
 * experiment. Save, export and import each run on an AsyncTask: the background step does the file
 * work, and the post-execute step reports through the app's notification center or a
 * FilePeristerListener. Export relies on static state shared across calls. prepareForExport resets
 * mimeTypes and streams and creates exportIntent, the export task sets exportExperiment and
 * attachmentUri, and notifyExport reads all of them, so they must run in that order. The binary
 * format is a flat run of records, each a short tag, an int payload size and the payload, passed
 * through the AppUtils reverse helpers when written and again when read.
 */
package fourier.milab.ui.export.mib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.LineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.persistence.IMibFileFields;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.export.csv.CSVFilePersister;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method and nested type is static, so the class is used without creating an instance. In
 * this code the binary record tags are written as literal numbers rather than taken from
 * IMibFileFields.
 */
public class MiLABXFilePersister implements IMibFileFields {

    /**
     * These folder and extension names are joined onto the storage path from
     * AppUtils.geLocalStoragePath. The loaders, the save task and the archive exporter all build
     * the same paths from them, so changing one value changes where every reader and writer looks.
     */
    public static String ATTACHMENTFILES_FOLDER_NAME = "attachments";
    public static String CSVFILES_FOLDER_NAME = "csvs";
    public static String CSV_EXPORT_FILE_EXTENSION = "csv";
    public static String DATA_FOLDER_NAME = "data";
    public static String EXP_FOLDER_NAME = "experiments";
    public static String EXP_FOLDER_VIDEOS = "videos";
    public static String EXTERNAL_FILES_FOLDER_NAME = "external";
    /**
     * These intent extra keys are filled by notifyExport only when the exported experiment is
     * shared to compare. EXTRA_SENSOR_DATA carries a '#'-joined string of sensor id, measurement
     * index, channel and sub-channel.
     */
    public static final String EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";
    public static final String EXTRA_IS_SHARE_TO_COMPARE = "EXTRA_IS_SHARE_TO_COMPARE";
    public static final String EXTRA_SENSORS_NAME = "EXTRA_SENSORS_NAME";
    public static final String EXTRA_SENSOR_DATA = "EXTRA_SENSOR_DATA";
    public static String LOCAL = "local";
    public static String MIBFILES_FOLDER_NAME = "mibs";
    public static String MIB_EXPORT_FILE_EXTENSION = "mib";
    public static String MIE_EXPORT_FILE_EXTENSION = "mie";
    public static String MILABXFILES_FOLDER_NAME = "milabx";
    private static String TAG = "fourier.milab.ui.export.mib.MiLABXFilePersister";
    public static String TEMP_EXTERNAL_FILES_NAME = "temp";
    public static String WEATHER_STATION_FOLDER_NAME = "weather_station";
    public static String WORKBOOK_FOLDER_NAME = "workbooks";

    /**
     * Each field holds the most recently started task of its kind, and every new start replaces
     * the reference. The export task's onPostExecute checks mMIBExportAsyncTask for cancellation
     * before it posts an error.
     */
    private static MIBImportAsyncTask mMIBImportAsyncTask;
    private static MIBExportAsyncTask mMIBExportAsyncTask;
    private static MIBSaveExperimentAsyncTask mMIBSaveExperimentAsyncTask;

    public boolean CVSDone = false;
    public boolean MIBDone = false;

    /**
     * build the application folders tree and create the given file in the external files folder,
     * if the external storage is available use it, else use private files
     */
    public static File buildApplicationFoldersTree(String file, Context context) {
        // dataFile stays null, and null is returned, whenever a folder or the file cannot be made
        // or an IOException occurs. Callers such as saveInputStreamToFile treat null as failure.
        File dataFile = null;
        String path = AppUtils.geLocalStoragePath(context);
        if (SystemUtils.checkThatSdCardOk(context, true, true)) {
            //folder already in place-SDcard
            {
                {
                    //check folder creation - to be sure for first usage
                    {
                        File appFolder = new File(path + "");

                        try {
                            if (!appFolder.exists()) {
                                if (!appFolder.mkdirs())
                                    return null;

                            }
                            if (!new File(path + "/" + EXTERNAL_FILES_FOLDER_NAME + "/").exists()) {
                                if (!new File(path + "/" + EXTERNAL_FILES_FOLDER_NAME + "/").mkdirs()) {
                                    return null;
                                }

                            }
                            // File drops the trailing separator, so this is still a plain file
                            // path, and createNewFile below makes an empty regular file there.
                            dataFile = new File(path + "/" + EXTERNAL_FILES_FOLDER_NAME + "/" + file
                                    + "/");
                            // Any earlier file of the same name is deleted so that createNewFile
                            // can succeed and the caller always receives a new, empty file. If
                            // createNewFile still returns false, the method returns null.
                            if (dataFile.exists())
                                dataFile.delete();
                            if (!dataFile.createNewFile())
                                return null;
                            if (!new File(path + "/" + EXP_FOLDER_VIDEOS + "/").exists()) {
                                if (!new File(path + "/" + EXP_FOLDER_VIDEOS + "/").mkdirs()) {
                                    return null;
                                }

                            }

                        } catch (IOException e) {
                            return null;
                        }
                    }
                }
            }
        } else {
            // getDir returns a private folder of the app named from EXTERNAL_FILES_FOLDER_NAME.
            // The exists and mkdirs check only returns null if the folder is still missing.
            File f = context.getDir(EXTERNAL_FILES_FOLDER_NAME, Context.MODE_PRIVATE);
            try {

                if (!f.exists()) {
                    if (!f.mkdirs())
                        return null;
                }
                dataFile = new File(f, file);
                if (dataFile.exists())
                    dataFile.delete();
                if (!dataFile.createNewFile())
                    return null;
                if (!new File(path + "/" + EXP_FOLDER_VIDEOS + "/").exists()) {
                    if (!new File(path + "/" + EXP_FOLDER_VIDEOS + "/").mkdirs()) {
                        return null;
                    }

                }

            } catch (IOException e) {
                return null;
            }
        }
        return dataFile;
    }

    /**
     * build the weather station folder and return it
     */
    public static File buildWeatherStationFolder(Context context) {
        File appFolder = null;

        String path = AppUtils.geLocalStoragePath(context);
        {

            appFolder = new File(path + "");
            if (!appFolder.exists()) {
                if (!appFolder.mkdirs())
                    return null;

            }
            // Unlike buildApplicationFoldersTree, the folder name is appended straight to the path
            // string with no separator in between, and no storage check is made. null is returned
            // if either folder cannot be created.
            appFolder = new File(path + WEATHER_STATION_FOLDER_NAME);

            if (!appFolder.exists()) {
                if (!appFolder.mkdirs())
                    return null;

            }

        }
        return appFolder;
    }

    /**
     * build user workbook tree and return the app's local storage folder
     */
    public static File buildUserWorkbookTree(Context context) {
        // Creates the root storage folder plus its workbooks, videos and temp folders, and returns
        // null at the first mkdirs failure. On success it returns the root folder, not the
        // workbooks folder.
        File appFolder = null;

        String path = AppUtils.geLocalStoragePath(context);
        {

            appFolder = new File(path + "");
            if (!appFolder.exists()) {
                if (!appFolder.mkdirs())
                    return null;

            }
            File workbookFolder = new File(path + WORKBOOK_FOLDER_NAME);

            if (!workbookFolder.exists()) {
                if (!workbookFolder.mkdirs())
                    return null;

            }

            File videoFolder = new File(path + EXP_FOLDER_VIDEOS);
            if (!videoFolder.exists()) {
                if (!videoFolder.mkdirs())
                    return null;

            }

            File tmpFolder = new File(path + TEMP_EXTERNAL_FILES_NAME);
            if (!tmpFolder.exists()) {
                if (!tmpFolder.mkdirs())
                    return null;

            }


        }
        return appFolder;
    }

    /**
     * create a folder with the given name in the workbooks folder and return it
     */
    public static File createNewFolderInWorkbooksFolder(Context context, String chartName) {
        File appFolder = null;

        String path = AppUtils.geLocalStoragePath(context);
        try {


            // For chartName "A" the folder is <path>workbooks/A. mkdirs also creates the workbooks
            // folder if it is missing. Any exception while building the path returns null.
            appFolder = new File(path + WORKBOOK_FOLDER_NAME + File.separator + chartName + File.separator);
            if (!appFolder.exists()) {
                if (!appFolder.mkdirs())
                    return null;

            }

        } catch (Exception ex) {
            return null;
        }
        return appFolder;
    }

    /**
     * create the experiment's videos folder and return the video file of the given index in it
     */
    public static File getVideoOutputFilePathForExperiment(Context context, String name, int index) {
        File appFolder = null;
        File res = null;

        String path = AppUtils.geLocalStoragePath(context);
        try {


            // For name "exp1" and index 2, the result is <path>videos/exp1/2.mp4. Only the folder
            // is created here; the .mp4 file itself is not.
            appFolder = new File(path + EXP_FOLDER_VIDEOS + File.separator + name + File.separator);
            // A name that resolves outside the videos folder, such as one holding "..", makes the
            // method return null before any folder is created.
            if (!isInsideFolder(new File(path + EXP_FOLDER_VIDEOS), appFolder))
                return null;
            if (!appFolder.exists()) {
                if (!appFolder.mkdirs())
                    return null;

            }

            res = new File(path + EXP_FOLDER_VIDEOS + File.separator + name + File.separator + index + ".mp4");

        } catch (Exception ex) {
            return null;
        }
        return res;
    }

    /**
     * create a folder with the given name in the temp folder and return it
     */
    public static File createNewFolderInWorkbookTempFolder(Context context, String chartName) {
        File appFolder = null;

        String path = AppUtils.geLocalStoragePath(context);
        // There is no try block or containment check here. The chart name is placed under the temp
        // folder as given, and null is returned only when mkdirs fails.
        appFolder = new File(path + TEMP_EXTERNAL_FILES_NAME + File.separator + chartName + File.separator);
        if (!appFolder.exists()) {
            if (!appFolder.mkdirs())
                return null;

        }
        return appFolder;
    }

    /**
     * build the experiment folder with its data, attachments and mib sub folders,
     * in the app's private data dir if the external storage isn't available
     *
     * @param expName
     * @param context the app's context
     * @return the experiment folder or null on failure
     */
    public static File buildExperimentFolder(String expName, Context context) {
        String path = "";
        File appFolder = null;
        path = AppUtils.geLocalStoragePath(context);
        // With external storage the tree is <path>/experiments/<expName>; otherwise it is <private
        // experiments dir>/<expName>. Both branches reject a name whose canonical path leaves the
        // experiments folder.
        if (SystemUtils.checkThatSdCardOk(context, true, true)) {
            //check folder creation - to be sure for first usage
            {

                appFolder = new File(path + "");

                if (!appFolder.exists()) {
                    if (!appFolder.mkdirs())
                        return null;

                }

                appFolder = new File(path + File.separator + EXP_FOLDER_NAME + File.separator);
                if (!appFolder.exists()) {
                    if (!appFolder.mkdirs())
                        return null;

                }

                File experimentsFolder = appFolder;
                appFolder = new File(path + File.separator + EXP_FOLDER_NAME + File.separator + expName + File.separator);
                // For expName "../x", the canonical child path lies beside the experiments folder,
                // not inside it, so the method returns null and no folder is made.
                if (!isInsideFolder(experimentsFolder, appFolder))
                    return null;
                if (!appFolder.exists()) {
                    if (!appFolder.mkdirs())
                        return null;

                }

            }
        } else {
            if (context != null) {
                File f = context.getDir(EXP_FOLDER_NAME, Context.MODE_PRIVATE);
                if (!f.exists()) {
                    if (!f.mkdirs())
                        return null;
                }
                appFolder = new File(f.getAbsolutePath() + File.separator + expName
                        + File.separator);
                if (!isInsideFolder(f, appFolder))
                    return null;
                if (!appFolder.exists()) {
                    if (!appFolder.mkdirs())
                        return null;
                }
            }
        }
        // Every experiment folder gets data, attachments and mibs subfolders. The save task writes
        // its text files into data, and the export task writes the .mib or .mie file into mibs.
        File file = new File(appFolder.getAbsolutePath() + File.separator + DATA_FOLDER_NAME + File.separator);
        if (!file.exists()) {
            if (!file.mkdirs())
                return null;

        }

        file = new File(appFolder.getAbsolutePath() + File.separator + ATTACHMENTFILES_FOLDER_NAME + File.separator);
        if (!file.exists()) {
            if (!file.mkdirs())
                return null;

        }

        file = new File(appFolder.getAbsolutePath() + File.separator + MIBFILES_FOLDER_NAME + File.separator);
        if (!file.exists()) {
            if (!file.mkdirs())
                return null;

        }

        return appFolder;
    }

    /**
     * check that the given file is the base folder itself or lies inside it
     */
    private static boolean isInsideFolder(File base, File child) {
        // Canonical paths resolve ".." and symbolic links. For example, base /s/experiments and
        // child /s/experiments/../x become /s/experiments and /s/x, and the check fails. The
        // separator suffix stops a sibling such as /s/experiments2 from passing a plain prefix
        // test. Any IOException counts as outside.
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Set by the export task's doInBackground, and read by notifyExport and by onPostExecute. It
     * holds the experiment of the latest export.
     */
    static MiLABXExperiment exportExperiment;
    /**
     * Created by prepareForExport as a multi-item send intent and filled in by notifyExport, so
     * notifyExport must not run before prepareForExport.
     */
    static Intent exportIntent;
    /**
     * hold the binary mime types to export to
     */
    public static List<String> mimeTypes = new ArrayList<String>();

    /**
     * Uris of the files attached to the export intent. prepareForExport clears the list, and the
     * export task's onPostExecute appends to it when a file was produced.
     */
    public static ArrayList<Uri> streams = new ArrayList<Uri>();

    /**
     * Copies the stream in 1024-byte chunks, until read returns -1, into a new empty file named
     * <title>.mib made by buildApplicationFoldersTree. The input stream is not closed here.
     * Returns null if the file cannot be created or opened, or if a read or write fails.
     */
    public static File saveInputStreamToFile(InputStream inputStream, String title) {
        File tempInputExperimentFile = MiLABXFilePersister.buildApplicationFoldersTree(title + "." + MIB_EXPORT_FILE_EXTENSION, MiLABXApplication.sharedInstance().getApplicationContext());
        FileOutputStream outputStream;
        if (tempInputExperimentFile == null)
            return null;

        try {
            outputStream = new FileOutputStream(tempInputExperimentFile);
        } catch (FileNotFoundException e) {
            return null;
        }

        OutputStream out = new BufferedOutputStream(outputStream);

        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1)
                out.write(buf, 0, len);

            // Closing the buffered stream flushes its last buffered bytes into the file before the
            // method returns the file.
            out.close();
            outputStream.close();
        } catch (IOException e) {
            return null;
        }
        return tempInputExperimentFile;
    }

    /**
     * Every incoming stream is first staged as temp.mib. It is then parsed by the MIB task into
     * the active experiment, or by the MIE task into the separate import experiment. If the copy
     * fails, ErrorLoadExternalExperimentNotification is posted and no task starts.
     */
    public static void importExperimentToHistory(InputStream inputStream, boolean isMib) {
        File tempInputExperimentFile = saveInputStreamToFile(inputStream, TEMP_EXTERNAL_FILES_NAME);
        if (tempInputExperimentFile != null) {
            if (isMib) {
                mMIBImportAsyncTask = new MIBImportAsyncTask();
            } else {
                mMIBImportAsyncTask = new MIEImportAsyncTask();
            }
            mMIBImportAsyncTask.execute(tempInputExperimentFile);
        } else {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), null);
        }
    }

    /**
     * The reader is chosen from the path alone: a path ending in the MIE extension uses
     * MIEImportAsyncTask, and anything else uses the MIB reader. The file is opened inside the
     * task, so a bad path shows up only in the task's result.
     */
    public static void importExperimentFromSDCard(String absolutePath) {
        MIBImportAsyncTask asynk = null;
        File f = new File(absolutePath);

        if (absolutePath.endsWith(MIE_EXPORT_FILE_EXTENSION)) {
            asynk = new MIEImportAsyncTask();
        } else {
            asynk = new MIBImportAsyncTask();
        }
        mMIBImportAsyncTask = asynk;
        asynk.execute(f);
    }

    /**
     * save the experiment's calculations, branch modes and points to its data folder
     */
    public static void saveExperiment(MiLABXExperiment dataExperiment, Context context, FilePeristerListener listener) {
        // The experiment, context and listener travel to the background step as one
        // SaveExperimentParams, because AsyncTask.execute passes values of a single type.
        SaveExperimentParams p = new SaveExperimentParams(dataExperiment, context, listener);
        mMIBSaveExperimentAsyncTask = new MIBSaveExperimentAsyncTask();
        mMIBSaveExperimentAsyncTask.execute(p);
    }

    /**
     * Bit mask of export outputs. Bit 0 makes the export task write the binary file, and bit 1
     * runs the CSV export through CSVFilePersister. The default 0x3 sets both. With 0x2, the task
     * skips the binary file and only the CSV export runs.
     */
    public static int exportOptions = 0x3;

    /**
     * Starts an export. It resets the shared lists, makes a fresh send intent, and starts an MIE
     * task for share-to-compare experiments or an MIB task otherwise. The task runs
     * asynchronously, so the CSV export below starts before the binary file exists.
     */
    public static void prepareForExport(MiLABXExperiment experiment) {
        // create a file for export experiment and external files
        exportIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        exportIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);// activate
        // multi export

        mimeTypes.clear();
        streams.clear();
        // The image type is listed first on every export, before the export task adds
        // application/octet-stream for its own file.
        mimeTypes.add("image/*");

        mMIBExportAsyncTask = experiment.getIsShareToCompare() ? new MIEExportAsyncTask() : new MIBExportAsyncTask();
        // A share-to-compare experiment is renamed before the task starts, using the mie_file_name
        // format with the current name, the first sensor's name and the value from
        // getNewExperimentName. The task then builds its experiment folder from this new name.
        if (experiment.getIsShareToCompare()) {
            String dateTime = experiment.getNewExperimentName();
            String sensorName = experiment.getFirstSensorName();
            experiment.setExperimentName(String.format(MiLABXApplication.sharedInstance().getString(R.string.mie_file_name), experiment.getExperimentName(), sensorName, dateTime));
        }
        mMIBExportAsyncTask.execute(experiment);

        // When bit 1 is set, the CSV export starts here, and the task's onPostExecute then does
        // not call notifyExport.
        if (((exportOptions >> 1) & 1) != 0)
            CSVFilePersister.exportCSV(experiment);

    }

    /**
     * load the saved manual calculations of a folder of the active experiment
     */
    public static void loadFolder(String expName, int fNo, Context context) {
        // Reads <data>/<fNo>_.calculations, whose single line is "<isManual>|<xvals>" as the save
        // task writes it. The folder to update is taken from the active experiment, not looked up
        // by expName. Any failure, including a missing folder or a short line, is swallowed.
        try {
            File appFolder = buildExperimentFolder(expName, context);
            File dataFolder = new File(appFolder.getAbsolutePath() + File.separator + DATA_FOLDER_NAME + File.separator);
            File calcFile = new File(dataFolder.getAbsolutePath() + File.separator + fNo + "_.calculations");
            if (calcFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(calcFile));
                String line = br.readLine();
                br.close();
                // The line is split on '|', so parts[0] is the manual flag and parts[1] the saved
                // X values string.
                String[] parts = line.split("\\|");
                // fNo is 1-based, so fNo 1 updates the active experiment's folder at index 0.
                MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fNo - 1);
                folder.setSamplingType(ExperimentSharedPreferences.MANUALSAMPLING_TYPE);
                folder.setIsManualCalculation(Boolean.valueOf(parts[0]));
                folder.setXaxisCustomValues();
                folder.setCalculatedXvalsFromString(parts[1]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * load the saved mode and points of a branch
     */
    public static void loadBranch(String expName, int fNo, int bNo, MiLABXDataBranch branch, Context context) {
        // Restores a branch written by the save task. The optional <fNo>_<bNo>.mode file gives the
        // line mode, the visibility and, when present, the curve-fit flag. The <fNo>_<bNo>.points
        // file gives x,y pairs. bNo is 1-based, as in the save task. Errors such as a missing
        // points file end the load quietly, keeping whatever points were already added.
        try {
            File appFolder = buildExperimentFolder(expName, context);
            File dataFolder = new File(appFolder.getAbsolutePath() + File.separator + DATA_FOLDER_NAME + File.separator);
            File ptsFile = new File(dataFolder.getAbsolutePath() + File.separator + fNo + "_" + bNo + ".points");
            File fvFile = new File(dataFolder.getAbsolutePath() + File.separator + fNo + "_" + bNo + ".mode");
            if (fvFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(fvFile));
                String line = br.readLine();
                br.close();
                String[] parts = line.split("\\|");
                branch.getData().getLineDataSet().setMode(LineDataSet.value(parts[0]));
                branch.setVisibility(Boolean.valueOf(parts[1]));
                // The curve-fit field is read only when a third field exists. A two-field line
                // leaves the branch's curve-fit setting as it was.
                if (2 < parts.length)
                    branch.setCurveFitFunction(Boolean.valueOf(parts[2]));
            }
            BufferedReader br = new BufferedReader(new FileReader(ptsFile));
            String line = br.readLine();
            br.close();
            String[] pp = line.split(",");
            // The multiplier depends on the sampling rate of the active experiment's folder at
            // folderIndex, not on the fNo argument.
            double mMultiPlyer = AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment()
                    .getFolderAtIndex(folderIndex).getSamplingRate()).TimeMultiplier;
            // Pairs are read as even and odd entries. For "0.0,1.5,1.0,2.5" the loop runs with i
            // at 1 and 3, adding (0.0,1.5) and (1.0,2.5) before scaling. An odd trailing value is
            // ignored.
            for (int i = 1; i < pp.length; i += 2) {
                float x = AppUtils.ParseFloatLocale(pp[i - 1]);
                // For a FUNCTION branch with mStartIndex 3, saved x 5 and multiplier 2, the point
                // gets x (5+3)*2 = 16. Any other branch gets 5*2 = 10.
                if (branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION)
                    x += (float) branch.mStartIndex;
                //restore the multiplier removed when saving
                float fx = (float) (x * mMultiPlyer);
                branch.getData().add(fx, AppUtils.ParseFloatLocale(pp[i]).floatValue());
            }
        } catch (Exception e) {
        }
    }

    /**
     * load the saved mode and points of an fft branch
     */
    public static void loadFftBranch(String expName, int fNo, int bNo, MiLABXDataBranch branch, Context context) {
        // Works like loadBranch but on the FFT files .fftmode and .fftpoints. The fft mode line is
        // "<errorBar>|<mode>", the reverse order of the branch mode file, which matches how the
        // save task writes it.
        try {
            File appFolder = buildExperimentFolder(expName, context);
            File dataFolder = new File(appFolder.getAbsolutePath() + File.separator + DATA_FOLDER_NAME + File.separator);
            File ptsFile = new File(dataFolder.getAbsolutePath() + File.separator + fNo + "_" + bNo + ".fftpoints");
            File fvFile = new File(dataFolder.getAbsolutePath() + File.separator + fNo + "_" + bNo + ".fftmode");
            if (fvFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(fvFile));
                String line = br.readLine();
                br.close();
                String[] parts = line.split("\\|");
                branch.getData().getLineDataSet().setMode(LineDataSet.value(parts[1]));
                branch.setErrorBarFunction(Boolean.valueOf(parts[0]));
            }
            BufferedReader br = new BufferedReader(new FileReader(ptsFile));
            String line = br.readLine();
            br.close();
            String[] pp = line.split(",");
            double mMultiPlyer = AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment()
                    .getFolderAtIndex(folderIndex).getSamplingRate()).TimeMultiplier;
            // FFT points are scaled exactly as in loadBranch, with the same folderIndex multiplier
            // and the same FUNCTION offset.
            for (int i = 1; i < pp.length; i += 2) {
                float x = AppUtils.ParseFloatLocale(pp[i - 1]);
                if (branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION)
                    x += (float) branch.mStartIndex;
                //restore the multiplier removed when saving
                float fx = (float) (x * mMultiPlyer);
                branch.getData().add(fx, AppUtils.ParseFloatLocale(pp[i]).floatValue());
            }
        } catch (Exception e) {
        }
    }

    /**
     * fill the export intent with the collected streams and post it to the listeners
     */
    public static void notifyExport() {
        // Needs exportExperiment and exportIntent from an earlier prepareForExport and export
        // task; both static fields are read without checks.
        boolean isShareToCompare = exportExperiment.getIsShareToCompare();
        exportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        // Every collected Uri goes out under EXTRA_STREAM, and the intent type is set to the
        // binary type whatever mime types are listed.
        exportIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray());
        exportIntent.setType("application/octet-stream");
        exportIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        if (isShareToCompare) {
            exportIntent.putExtra(Intent.EXTRA_TITLE, MiLABXApplication.sharedInstance().getString(R.string.milbex_share_to_compare));
        } else {
            exportIntent.putExtra(Intent.EXTRA_TITLE, MiLABXApplication.sharedInstance().getString(R.string.app_name_milabex));
        }
        // For share to compare, the subject is "<group> <base name> <new name>", taken from the
        // first branch of the first folder. The same group and base name also go into the custom
        // extras.
        if (isShareToCompare) {
            String mGroupName = exportExperiment.getFolderAtIndex(0).getBranchAtIndex(0).getShareGroupName();
            String mTitle = exportExperiment.getFolderAtIndex(0).getBranchAtIndex(0).getBaseName();
            String mSubject = String.format("%s %s %s", mGroupName, mTitle, exportExperiment.getNewExperimentName());
            exportIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            exportIntent.putExtra(EXTRA_IS_SHARE_TO_COMPARE, true);
            exportIntent.putExtra(EXTRA_GROUP_NAME, mGroupName);
            exportIntent.putExtra(EXTRA_SENSORS_NAME, mTitle);

            MiLABXDataBranch sensor = exportExperiment.getFolderAtIndex(0).getBranchAtIndex(0);
            ConnectedSensorParameters csp = sensor.getConnectedSensorParameters();
            try {
                // With sensor id 5, measurement index 0, channel 1 and sub-channel 2, the extra is
                // "5#0#1#2". Any exception while reading these values leaves EXTRA_SENSOR_DATA out
                // of the intent.
                String extra = String.format("%s#%s#%s#%s",
                        csp.getUserSensorId().getVal(),
                        sensor.getMeasurementIndex(),
                        csp.getChannelNumber(),
                        csp.getSubChannelNumber());
                exportIntent.putExtra(EXTRA_SENSOR_DATA, extra);
            } catch (Exception e) {
            }
        }
        // The filled intent is the payload of this notification, so whoever receives it gets the
        // intent ready to start.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), exportIntent);
    }


    private static class SaveExperimentParams {

        MiLABXExperiment dataExperiment;
        Context context;
        FilePeristerListener listener;

        public SaveExperimentParams(MiLABXExperiment dataExperiment, Context context, FilePeristerListener listener) {
            super();
            this.dataExperiment = dataExperiment;
            this.context = context;
            this.listener = listener;
        }

    }

    /**
     * Writes the experiment's per-folder text files into its data folder on a worker thread, then
     * reports to the listener in onPostExecute on the UI thread. context and listener are copied
     * from the params in doInBackground so that onPostExecute can reach the listener.
     */
    private static class MIBSaveExperimentAsyncTask
            extends AsyncTask<SaveExperimentParams, Float, EnumDeserializeExperimentResult> {

        Context context;
        FilePeristerListener listener;

        @Override
        protected EnumDeserializeExperimentResult doInBackground(
                SaveExperimentParams... params) {
            EnumDeserializeExperimentResult res = EnumDeserializeExperimentResult.eOk;
            MiLABXExperiment dataExperiment = params[0].dataExperiment;
            context = params[0].context;
            listener = params[0].listener;
            try {
                // onPreExecuteSave is called from doInBackground, so it runs on the worker thread,
                // not on the UI thread.
                if (listener != null)
                    listener.onPreExecuteSave();
                File mFile;
                // This is the same buildExperimentFolder path that loadFolder and loadBranch use.
                // A null folder ends the save with eFailed, and nothing is written.
                File appFolder = MiLABXFilePersister.buildExperimentFolder(String.valueOf(
                        dataExperiment.getExperimentName()), context);
                if (appFolder == null)
                    return EnumDeserializeExperimentResult.eFailed;
                mFile = new File(appFolder.getAbsolutePath() + File.separator + DATA_FOLDER_NAME + File.separator);
                if (!mFile.exists()) {
                    if (!mFile.mkdirs())
                        return EnumDeserializeExperimentResult.eFailed;
                }
                // Each folder has its own try block, so a failure in one folder is printed and the
                // next folder is still saved. The overall result stays eOk.
                for (MiLABXDataFolder folder : dataExperiment.getFolders()) {
                    try {
                        // Folder numbers are 1-based list positions, so the first folder's files
                        // start with "1_", matching the fNo that the loaders receive.
                        int fNo = dataExperiment.getFolders().indexOf(folder) + 1;
                        ArrayList<MiLABXDataBranch> datas = folder.getDataBranches();
                        ArrayList<MiLABXDataBranch> ffts = folder.getFftBranches();
                        folder.getXAxisSensorId();
                        // Stored X values are divided by the sampling rate's multiplier so the
                        // files hold unscaled X, and loadBranch multiplies it back. With
                        // multiplier 2, an on-screen x of 10 is saved as 5.0.
                        float mMultiPlyer = (float) AppUtils.getExperimentInterval(folder.getSamplingRate()).TimeMultiplier;
                        // This throws when the folder has no data branches, which sends that
                        // folder to the catch below before any of its files are written.
                        datas.get(0).getSensorData();
                        //save calculations
                        if (folder.getIsManualCalculation()) {
                            // Written only for folders using manual calculation, as one line
                            // "true|<xvals>" that loadFolder splits on '|'.
                            String path = mFile.getAbsolutePath() + File.separator + fNo + "_.calculations";
                            File ptsFile = new File(path);
                            if (ptsFile.exists())
                                ptsFile.delete();
                            ptsFile.createNewFile();
                            FileWriter fw = new FileWriter(ptsFile);
                            BufferedWriter bw = new BufferedWriter(fw);
                            bw.write(String.valueOf(folder.getIsManualCalculation()) + "|");
                            bw.write(String.valueOf(folder.getCalculatedXvals()));
                            bw.flush();
                            bw.close();

                        }
                        // bNo is pre-incremented inside the path, so folder 1's first branch
                        // writes 1_1.points and 1_1.mode. loadBranch and the archive exporter rely
                        // on this numbering and on the same branch order.
                        int bNo = 0;
                        for (MiLABXDataBranch branch : datas) {
                            SensorData data = branch.getData();
                            String path = mFile.getAbsolutePath() + File.separator + fNo + "_" + ++bNo + ".points";
                            File ptsFile = new File(path);
                            if (ptsFile.exists())
                                ptsFile.delete();
                            //save mode
                            path = mFile.getAbsolutePath() + File.separator + fNo + "_" + bNo + ".mode";
                            // The mode line is "<mode>|<visible>|<curveFit>". For example, mode M,
                            // visible, with no fit, gives "M|true|false", which loadBranch splits
                            // back into three fields.
                            File fvFile = new File(path);
                            if (fvFile.exists())
                                fvFile.delete();
                            fvFile.createNewFile();
                            FileWriter fw = new FileWriter(fvFile);
                            BufferedWriter bw = new BufferedWriter(fw);
                            bw.write(data.getLineDataSet().getMode() + "|");
                            bw.write(String.valueOf(branch.getVisibility()) + "|");
                            bw.write(String.valueOf(branch.isCurveFitFunction()));
                            bw.flush();
                            bw.close();
                            //save points
                            ptsFile.createNewFile();
                            // Points are one line "x0,y0,x1,y1,..." with a comma before every pair
                            // after the first. Two points (10,1) and (20,2) with multiplier 2 give
                            // "5.0,1.0,10.0,2.0".
                            fw = new FileWriter(ptsFile);
                            bw = new BufferedWriter(fw);
                            for (int i = 0; i < data.size(); i++) {
                                float x = data.getAt(i).getX();
                                //remove multiplayer to save the orginal X
                                x /= mMultiPlyer;
                                float y = data.getAt(i).getY();
                                if (i != 0)
                                    bw.write(",");
                                bw.write(x + ",");
                                bw.write(y + "");
                            }
                            bw.flush();
                            bw.close();
                        }
                        //save fft
                        int ind = 0;
                        // FFT branches use their own 1-based counter and the .fftpoints and
                        // .fftmode suffixes, so their file names never collide with the data
                        // branch files of the same folder.
                        for (MiLABXDataBranch fftBranch : ffts) {
                            SensorData data = fftBranch.getData();
                            String path = mFile.getAbsolutePath() + File.separator + fNo + "_" + ++ind + ".fftpoints";
                            File ptsFile = new File(path);
                            if (ptsFile.exists())
                                ptsFile.delete();
                            //save mode
                            path = mFile.getAbsolutePath() + File.separator + fNo + "_" + ind + ".fftmode";
                            File fvFile = new File(path);
                            if (fvFile.exists())
                                fvFile.delete();
                            fvFile.createNewFile();
                            FileWriter fw = new FileWriter(fvFile);
                            BufferedWriter bw = new BufferedWriter(fw);
                            // The fft mode line puts the error-bar flag first and the mode second,
                            // the order in which loadFftBranch reads them back.
                            LineDataSet.Mode m = data.getLineDataSet().getMode();
                            bw.write(fftBranch.isErrorBarFunction() + "|");
                            bw.write(String.valueOf(m));
                            bw.flush();
                            bw.close();
                            //save points
                            ptsFile.createNewFile();
                            fw = new FileWriter(ptsFile);
                            bw = new BufferedWriter(fw);
                            // FFT X values are scaled down by the same folder multiplier as the
                            // data branches.
                            for (int i = 0; i < data.size(); i++) {
                                float x = data.getAt(i).getX();
                                //remove multiplayer to save the orginal X
                                x /= mMultiPlyer;
                                float y = data.getAt(i).getY();
                                if (i != 0)
                                    bw.write(",");
                                bw.write(x + ",");
                                bw.write(y + "");
                            }
                            bw.flush();
                            bw.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                if (listener != null)
                    listener.onPreExecuteSave();
                res = EnumDeserializeExperimentResult.eFailed;
            }

            return res;
        }// doInBackground

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread. With no listener the result is ignored; eFailed goes to
         * onExecutiveError, and every other result goes to onPostExecuteSave.
         */
        @Override
        protected void onPostExecute(
                EnumDeserializeExperimentResult result) {
            super.onPostExecute(result);
            if (listener == null)
                return;
            if (EnumDeserializeExperimentResult.eFailed == result)
                listener.onExecutiveError();
            else
                listener.onPostExecuteSave();
        }

    }// MIBSaveExperimentAsyncTask

    /**
     * Writes the binary export file for one experiment into its mibs folder and records the file's
     * Uri in the static attachmentUri, which onPostExecute adds to the shared streams list. The
     * fileExtension field lets MIEExportAsyncTask reuse the whole writer for .mie files.
     */
    private static class MIBExportAsyncTask extends AsyncTask<MiLABXExperiment, Float, EnumSerializeExperimentResult> {
        String fileExtension = MIB_EXPORT_FILE_EXTENSION;

        @Override
        protected void onProgressUpdate(Float... values) {

        }

        public MIBExportAsyncTask() {
            fileExtension = MIB_EXPORT_FILE_EXTENSION;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Static, so it is shared by all export tasks. onPreExecute clears it, and doInBackground
         * sets it as soon as the target file path is known.
         */
        static Uri attachmentUri;

        @Override
        protected EnumSerializeExperimentResult doInBackground(MiLABXExperiment... experiments) {
            try {
                // ShareExperimentFromArchiveNotification is posted from the worker thread before
                // any file work starts.
                exportExperiment = experiments[0];
                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), exportExperiment);
                Context context = MiLABXApplication.sharedInstance().getApplicationContext();

                // The octal literal 001 equals 1, so this tests bit 0 of exportOptions. When that
                // bit is clear, the task only runs the CSV export, and only if bit 1 is set.
                if ((exportOptions & 001) != 0) {
                    for (MiLABXDataFolder folder : exportExperiment.getFolders()) {
                        folder.getDataBranches().size();
                    }

                    try {

                        //serializing
                        if (exportExperiment != MiLABXDataHandler.AppData.getActiveExperiment() && !exportExperiment.getIsShareToCompare()) {
                            // Reached only for an experiment that is neither the active one nor
                            // shared to compare. A non-archived experiment of that kind returns
                            // eOk below without a file, so attachmentUri stays null and nothing is
                            // attached.
                            if (exportExperiment.getIsFromArchive()) {
                                // an archived experiment: the .mib file is built from the saved points files
                                File appFolder = MiLABXFilePersister.buildExperimentFolder(exportExperiment.getExperimentName(), context);
                                // The archive file always uses the .mib extension and is named
                                // from the nick name inside <experiment>/mibs.
                                File mFile = new File(
                                        appFolder.getAbsolutePath() + "/"
                                                + MIBFILES_FOLDER_NAME + "/" + exportExperiment.getExperimentNickName() + "."
                                                + MIB_EXPORT_FILE_EXTENSION);
                                attachmentUri = Uri.parse("file://" + mFile.getAbsolutePath());
                                // An existing file is attached as it is, without being rewritten,
                                // because attachmentUri is already set to its path.
                                if (!mFile.exists()) {
                                    DataOutputStream data = null;
                                    FileOutputStream fos = null;

                                    fos = new FileOutputStream(mFile);
                                    data = new DataOutputStream(fos);

                                    File fFile = new File(appFolder.getAbsolutePath() + "/" + DATA_FOLDER_NAME + "/");
                                    // The header is major version 0, release 2, minor version 4,
                                    // written as a short, an int and a short. The importer rejects
                                    // any file whose major version is not 0 and only reads past
                                    // the other two.
                                    int mMajorVersion = 0;
                                    int mRelease = 2;
                                    int mMinorVersion = 4;
                                    //Major version of file format
                                    short valShort = AppUtils.reverseShort((short) mMajorVersion);
                                    data.writeShort(valShort);
                                    int valInt = AppUtils.reverseInt(mRelease);
                                    data.writeInt(valInt);
                                    valShort = AppUtils.reverseShort((short) mMinorVersion);
                                    data.writeShort(valShort);

                                    //Experiment Name record
                                    valShort = AppUtils.reverseShort((short) 1);
                                    data.writeShort(valShort);
                                    // String records carry a size of byte length + 4, then the
                                    // length itself, then the UTF-8 bytes. A 3-byte nick name
                                    // gives size 7, length 3 and the 3 bytes. The importer's check
                                    // of remaining bytes against this size depends on it.
                                    byte[] byteArray = exportExperiment.getExperimentNickName().getBytes("UTF-8");
                                    valInt = AppUtils.reverseInt(byteArray.length + 4);
                                    data.writeInt(valInt);
                                    //The length of the string
                                    valInt = AppUtils.reverseInt(byteArray.length);
                                    data.writeInt(valInt);
                                    //data
                                    data.write(byteArray, 0, byteArray.length);

                                    double valLong;
                                    int fNo = 1;
                                    // Each folder begins with record 11, holding the localized
                                    // app_run text, which the importer uses to create a new
                                    // folder. Record 10 follows with size 0, and the importer
                                    // ignores it once a folder exists.
                                    for (MiLABXDataFolder folder : exportExperiment.getFolders()) {
                                        //Folder Name
                                        valShort = AppUtils.reverseShort((short) 11);
                                        data.writeShort(valShort);

                                        byteArray = context.getString(R.string.app_run).getBytes("UTF-8");
                                        valInt = AppUtils.reverseInt(byteArray.length + 4);
                                        data.writeInt(valInt);

                                        //The length of the string
                                        valInt = AppUtils.reverseInt(byteArray.length);
                                        data.writeInt(valInt);
                                        data.write(byteArray, 0, byteArray.length);

                                        valShort = AppUtils.reverseShort((short) 10);
                                        data.writeShort(valShort);

                                        valInt = AppUtils.reverseInt(0);
                                        data.writeInt(valInt);

                                        //Has video
                                        valShort = AppUtils.reverseShort((short) 12);
                                        data.writeShort(valShort);
                                        // Boolean records declare size 1, and writeBoolean writes
                                        // exactly one byte.
                                        int valInt1 = AppUtils.reverseInt(1);
                                        data.writeInt(valInt1);
                                        boolean valBool = folder.getHasVideo();
                                        data.writeBoolean(valBool);

                                        // Record 826 has a 4-byte payload, which the importer
                                        // reads and discards.
                                        data.writeShort(AppUtils.reverseShort((short) 826));
                                        data.writeInt(AppUtils.reverseInt(4));
                                        data.writeInt(AppUtils.reverseInt(-1));

                                        //Notes
                                        valShort = AppUtils.reverseShort((short) 1008);
                                        data.writeShort(valShort);
                                        // Null notes are written as an empty string, which gives
                                        // size 4 and length 0.
                                        if (folder.getNotes() != null) {
                                            byteArray = folder.getNotes().getBytes("UTF-8");
                                        } else
                                            byteArray = "".getBytes("UTF-8");
                                        valInt = AppUtils.reverseInt(byteArray.length + 4);
                                        data.writeInt(valInt);

                                        // The length of the string
                                        valInt = AppUtils.reverseInt(byteArray.length);
                                        data.writeInt(valInt);
                                        data.write(byteArray, 0, byteArray.length);

                                        // bNo is pre-incremented when the points path is built,
                                        // matching the save task's 1-based branch numbering. The
                                        // branch order here must therefore equal the order in
                                        // which the branches were saved.
                                        int bNo = 0;
                                        for (MiLABXDataBranch branchSensor : folder.getDataBranches()) {

                                            // Record 8, with size 0, starts a new branch in the
                                            // reader. Every branch record that follows applies to
                                            // that branch until the next record 8.
                                            valShort = AppUtils.reverseShort((short) 8);
                                            data.writeShort(valShort);

                                            valInt = AppUtils.reverseInt(0);
                                            data.writeInt(valInt);

                                            valShort = AppUtils.reverseShort((short) 804);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(4);//size of int
                                            data.writeInt(valInt);
                                            // The unit prefix is stored as an enum ordinal, and
                                            // the importer indexes EnumUnitState.values() with it,
                                            // so reordering that enum changes how existing files
                                            // load.
                                            valInt = AppUtils.reverseInt(branchSensor.getDefaultUnitPrefix().ordinal());
                                            data.writeInt(valInt);

                                            valShort = AppUtils.reverseShort((short) 800);
                                            data.writeShort(valShort);
                                            if (branchSensor.getBranchName(false) != null)
                                                byteArray = branchSensor.getBranchName(false).getBytes("UTF-8");
                                            else
                                                byteArray = "".getBytes("UTF-8");
                                            // Name lenght in byte remaining in this
                                            // record
                                            valInt = AppUtils.reverseInt(byteArray.length + 4);
                                            data.writeInt(valInt);
                                            // The length of the string
                                            valInt = AppUtils.reverseInt(byteArray.length);
                                            data.writeInt(valInt);
                                            // data
                                            data.write(byteArray, 0, byteArray.length);



                                            valShort = AppUtils.reverseShort((short) 802);
                                            data.writeShort(valShort);

                                            valInt = AppUtils.reverseInt(4);//size of int
                                            data.writeInt(valInt);
                                            // The sensor type record holds the user sensor id
                                            // value of the connected parameters; the importer maps
                                            // it back with EnumSensors.toEnum.
                                            valInt = AppUtils.reverseInt(branchSensor.getConnectedSensorParameters().getUserSensorId().getVal());
                                            data.writeInt(valInt);

                                            valShort = AppUtils.reverseShort((short) 811);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(4);//size of int
                                            data.writeInt(valInt);
                                            valInt = AppUtils.reverseInt(branchSensor.getGlobalId());
                                            data.writeInt(valInt);

                                            valShort = AppUtils.reverseShort((short) 810);
                                            data.writeShort(valShort);
                                            if (branchSensor.getBranchUnit() != null)
                                                byteArray = branchSensor.getBranchUnit().getBytes("UTF-8");
                                            else
                                                byteArray = "".getBytes("UTF-8");
                                            // Name lenght in byte remaining in this
                                            // record
                                            valInt = AppUtils.reverseInt(byteArray.length + 4);
                                            data.writeInt(valInt);
                                            // The length of the string
                                            valInt = AppUtils.reverseInt(byteArray.length);
                                            data.writeInt(valInt);
                                            // data
                                            data.write(byteArray, 0, byteArray.length);

                                            valShort = AppUtils.reverseShort((short) 812);
                                            data.writeShort(valShort);

                                            valInt1 = AppUtils.reverseInt(1);
                                            data.writeInt(valInt1);
                                            valBool = branchSensor.getLegendReccordEnabled();
                                            data.writeBoolean(valBool);

                                            valShort = AppUtils.reverseShort((short) 813);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(4);//size of int
                                            data.writeInt(valInt);
                                            // Rate ordinal. The importer turns it back into an
                                            // EnumExperimentRate and uses its time multiplier to
                                            // rebuild X, so this record must come before the X
                                            // array.
                                            valInt = AppUtils.reverseInt(branchSensor.getRate().ordinal());
                                            data.writeInt(valInt);

                                            // X and Y come from the saved points file, not from
                                            // live data. The stored X was already divided by the
                                            // multiplier when saved, so it is written unchanged.
                                            String path = fFile.getAbsolutePath() + "/" + fNo + "_" + ++bNo + ".points";
                                            File ptsFile = new File(path);
                                            FileReader fr = new FileReader(ptsFile);
                                            BufferedReader br = new BufferedReader(fr);
                                            String line = br.readLine();
                                            br.close();
                                            fr.close();
                                            // For the line "0.0,1.5,1.0,2.5", pp has 4 entries,
                                            // which gives dataLength 2 and a 16-byte array payload
                                            // per axis.
                                            String[] pp = line.split(",");
                                            int dataLength = pp.length / 2;

                                            // Record 806, with size 0, marks the next array as X.
                                            // Record 1000 then gives the element count, and record
                                            // 1001 the array of doubles at 8 bytes each.
                                            valShort = AppUtils.reverseShort((short) 806);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(0);
                                            data.writeInt(valInt);

                                            // Length of data rows
                                            valShort = AppUtils.reverseShort((short) 1000);
                                            data.writeShort(valShort);

                                            valInt = AppUtils.reverseInt(4);// size of int
                                            data.writeInt(valInt);

                                            valInt = AppUtils.reverseInt(dataLength);
                                            data.writeInt(valInt);

                                            valShort = AppUtils.reverseShort((short) 1001);
                                            data.writeShort(valShort);

                                            int dataSize = dataLength * 8;// size of double
                                            valInt = AppUtils.reverseInt(dataSize);
                                            data.writeInt(valInt);

                                            // The even indices of pp hold the X values.
                                            for (int i = 0; i < pp.length; i += 2) {
                                                double v = AppUtils.ParseDoubleLocale(pp[i]);
                                                valLong = AppUtils.reverseDouble(v);
                                                data.writeDouble(valLong);
                                            }
                                            // Record 807 marks the following array as Y, taken
                                            // from the odd indices of pp.
                                            valShort = AppUtils.reverseShort((short) 807);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(0);
                                            data.writeInt(valInt);

                                            // Length of data rows
                                            valShort = AppUtils.reverseShort((short) 1000);
                                            data.writeShort(valShort);

                                            valInt = AppUtils.reverseInt(4);// size of int
                                            data.writeInt(valInt);

                                            valInt = AppUtils.reverseInt(dataLength);
                                            data.writeInt(valInt);

                                            valShort = AppUtils.reverseShort((short) 1001);
                                            data.writeShort(valShort);

                                            valInt = AppUtils.reverseInt(dataSize);
                                            data.writeInt(valInt);
                                            double min = Double.MAX_VALUE;
                                            double max = Double.MIN_VALUE;
                                            for (int i = 1; i < pp.length; i += 2) {
                                                double v = AppUtils.ParseDoubleLocale(pp[i]);
                                                valLong = AppUtils.reverseDouble(v);
                                                data.writeDouble(valLong);
                                                if (min > v)
                                                    min = v;
                                                if (max < v)
                                                    max = v;
                                            }

                                            // Records 808 and 809 hold the minimum and maximum Y
                                            // as 8-byte doubles; the importer reads both and
                                            // discards them.
                                            valShort = AppUtils.reverseShort((short) 808);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(8);
                                            data.writeInt(valInt);
                                            valLong = AppUtils.reverseDouble(min);
                                            data.writeDouble(valLong);

                                            valShort = AppUtils.reverseShort((short) 809);
                                            data.writeShort(valShort);
                                            valInt = AppUtils.reverseInt(8);
                                            data.writeInt(valInt);
                                            valLong = AppUtils.reverseDouble(max);
                                            data.writeDouble(valLong);

                                            //end of points
                                        }
                                        //end of SensorData
                                        ++fNo;
                                    }

                                    // Closing the DataOutputStream also closes the
                                    // FileOutputStream beneath it.
                                    data.flush();
                                    data.close();
                                }
                            }
                            // This return covers both the archived case and the non-archived,
                            // non-active case, so neither falls through to the live-data writer
                            // below.
                            return EnumSerializeExperimentResult.eOk;
                        }

                        // the active or share to compare experiment: the file is built from the branches' data
                        File appFolder = MiLABXFilePersister.buildExperimentFolder(exportExperiment.getExperimentName(), context);
                        File mFile = new File(
                                appFolder.getAbsolutePath() + "/"
                                        + MIBFILES_FOLDER_NAME + "/" + exportExperiment.getExperimentNickName() + "."
                                        + fileExtension);
                        attachmentUri = Uri.parse("file://" + mFile.getAbsolutePath());
                        // As in the archive branch, an existing file of the same name is attached
                        // without being rewritten.
                        if (!mFile.exists()) {
                            DataOutputStream data = null;
                            FileOutputStream fos = null;

                            fos = new FileOutputStream(mFile);
                            data = new DataOutputStream(fos);

                            int mMajorVersion = 0;
                            int mRelease = 2;
                            int mMinorVersion = 4;
                            //Major version of file format
                            short valShort = AppUtils.reverseShort((short) mMajorVersion);
                            data.writeShort(valShort);
                            int valInt = AppUtils.reverseInt(mRelease);
                            data.writeInt(valInt);
                            valShort = AppUtils.reverseShort((short) mMinorVersion);
                            data.writeShort(valShort);

                            //Experiment Name record
                            valShort = AppUtils.reverseShort((short) 1);
                            data.writeShort(valShort);
                            byte[] byteArray = exportExperiment.getExperimentNickName().getBytes("UTF-8");
                            valInt = AppUtils.reverseInt(byteArray.length + 4);
                            data.writeInt(valInt);
                            //The length of the string
                            valInt = AppUtils.reverseInt(byteArray.length);
                            data.writeInt(valInt);
                            //data
                            data.write(byteArray, 0, byteArray.length);
                            //Start data folder and it's ecapsulated records
                            double valLong;
                            // Each folder's X values are scaled down by its own sampling rate's
                            // multiplier, so the file holds the same unscaled X that the save task
                            // writes to the points files.
                            for (MiLABXDataFolder folder : exportExperiment.getFolders()) {
                                //get respective Interval
                                float mMultiPlyer = (float) AppUtils.getExperimentInterval(folder.getSamplingRate()).TimeMultiplier;
                                //Start writing Folder Name Record
                                valShort = AppUtils.reverseShort((short) 11);
                                data.writeShort(valShort);

                                byteArray = context.getString(R.string.app_run).getBytes("UTF-8");

                                valInt = AppUtils.reverseInt(byteArray.length + 4);
                                data.writeInt(valInt);

                                //The length of the string
                                valInt = AppUtils.reverseInt(byteArray.length);
                                data.writeInt(valInt);
                                data.write(byteArray, 0, byteArray.length);
                                valShort = AppUtils.reverseShort((short) 10);
                                data.writeShort(valShort);
                                //Lenght of using area as byte
                                valInt = AppUtils.reverseInt(0);
                                data.writeInt(valInt);
                                //Has video
                                valShort = AppUtils.reverseShort((short) 12);
                                data.writeShort(valShort);
                                int valInt1 = AppUtils.reverseInt(1);
                                data.writeInt(valInt1);
                                boolean valBool = folder.getHasVideo();
                                data.writeBoolean(valBool);

                                data.writeShort(AppUtils.reverseShort((short) 826));
                                data.writeInt(AppUtils.reverseInt(4));
                                data.writeInt(AppUtils.reverseInt(-1));

                                // Record 2048 is written only in this branch. The importer reads
                                // its payload as xAxisSensorId and, when that equals 1000,
                                // rebuilds X with a step of 1.
                                data.writeShort(AppUtils.reverseShort((short) 2048));
                                data.writeInt(AppUtils.reverseInt(4));
                                data.writeInt(1000);

                                //Notes
                                valShort = AppUtils.reverseShort((short) 1008);
                                data.writeShort(valShort);
                                if (folder.getNotes() != null) {
                                    byteArray = folder.getNotes().getBytes("UTF-8");
                                } else
                                    byteArray = "".getBytes("UTF-8");
                                valInt = AppUtils.reverseInt(byteArray.length + 4);
                                data.writeInt(valInt);

                                // The length of the string
                                valInt = AppUtils.reverseInt(byteArray.length);
                                data.writeInt(valInt);
                                data.write(byteArray, 0, byteArray.length);

                                // This throws when the folder has no data branches, which ends the
                                // export in the catch below with eUnExpectedError and deletes the
                                // partial file.
                                folder.getDataBranches().get(0).getData();
                                for (MiLABXDataBranch branchSensor : folder.getDataBranches()) {

                                    valShort = AppUtils.reverseShort((short) 8);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(0);
                                    data.writeInt(valInt);

                                    valShort = AppUtils.reverseShort((short) 804);
                                    data.writeShort(valShort);
                                    valInt = AppUtils.reverseInt(4);//size of int
                                    data.writeInt(valInt);
                                    valInt = AppUtils.reverseInt(branchSensor.getDefaultUnitPrefix().ordinal());
                                    data.writeInt(valInt);

                                    valShort = AppUtils.reverseShort((short) 800);
                                    data.writeShort(valShort);
                                    if (branchSensor.getBranchName(false) != null)
                                        byteArray = branchSensor.getBranchName(false).getBytes("UTF-8");
                                    else
                                        byteArray = "".getBytes("UTF-8");
                                    // Name lenght in byte remaining in this
                                    // record
                                    valInt = AppUtils.reverseInt(byteArray.length + 4);
                                    data.writeInt(valInt);
                                    // The length of the string
                                    valInt = AppUtils.reverseInt(byteArray.length);
                                    data.writeInt(valInt);
                                    // data
                                    data.write(byteArray, 0, byteArray.length);

                                    valShort = AppUtils.reverseShort((short) 802);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(4);//size of int
                                    data.writeInt(valInt);
                                    valInt = AppUtils.reverseInt(branchSensor.getConnectedSensorParameters().getUserSensorId().getVal());
                                    data.writeInt(valInt);

                                    valShort = AppUtils.reverseShort((short) 811);
                                    data.writeShort(valShort);
                                    valInt = AppUtils.reverseInt(4);//size of int
                                    data.writeInt(valInt);
                                    valInt = AppUtils.reverseInt(branchSensor.getGlobalId());
                                    data.writeInt(valInt);

                                    valShort = AppUtils.reverseShort((short) 810);
                                    data.writeShort(valShort);
                                    if (branchSensor.getBranchUnit() != null)
                                        byteArray = branchSensor.getBranchUnit().getBytes("UTF-8");
                                    else
                                        byteArray = "".getBytes("UTF-8");
                                    // Name lenght in byte remaining in this
                                    // record
                                    valInt = AppUtils.reverseInt(byteArray.length + 4);
                                    data.writeInt(valInt);
                                    // The length of the string
                                    valInt = AppUtils.reverseInt(byteArray.length);
                                    data.writeInt(valInt);
                                    // data
                                    data.write(byteArray, 0, byteArray.length);

                                    valShort = AppUtils.reverseShort((short) 812);
                                    data.writeShort(valShort);

                                    valInt1 = AppUtils.reverseInt(1);
                                    data.writeInt(valInt1);
                                    valBool = branchSensor.getLegendReccordEnabled();
                                    data.writeBoolean(valBool);

                                    valShort = AppUtils.reverseShort((short) 813);
                                    data.writeShort(valShort);
                                    valInt = AppUtils.reverseInt(4);//size of int
                                    data.writeInt(valInt);
                                    valInt = AppUtils.reverseInt(branchSensor.getRate().ordinal());
                                    data.writeInt(valInt);
                                    // nodesCount sets both the count record and the payload size:
                                    // 3 points give a count of 3 and 24 bytes per axis.
                                    SensorData d = branchSensor.getData();
                                    int nodesCount = d.size();

                                    short v = AppUtils.reverseShort((short) 806);
                                    data.writeShort(v);

                                    valInt = AppUtils.reverseInt(0);
                                    data.writeInt(valInt);

                                    // Length of data rows
                                    valShort = AppUtils.reverseShort((short) 1000);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(4);// size of int
                                    data.writeInt(valInt);

                                    valInt = AppUtils.reverseInt(nodesCount);
                                    data.writeInt(valInt);

                                    valShort = AppUtils.reverseShort((short) 1001);
                                    data.writeShort(valShort);

                                    int dataSize = nodesCount * 8;// size of double
                                    valInt = AppUtils.reverseInt(dataSize);
                                    data.writeInt(valInt);

                                    for (int i = 0; i < nodesCount; i++) {
                                        // With multiplier 2, a chart x of 10 is written as 5.0.
                                        float x = d.getXAt(i);
                                        x /= mMultiPlyer;
                                        double v1 = x;
                                        valLong = AppUtils.reverseDouble(v1);
                                        data.writeDouble(valLong);
                                    }

                                    valShort = AppUtils.reverseShort((short) 807);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(0);
                                    data.writeInt(valInt);

                                    // Length of data rows
                                    valShort = AppUtils.reverseShort((short) 1000);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(4);// size of int
                                    data.writeInt(valInt);

                                    valInt = AppUtils.reverseInt(nodesCount);
                                    data.writeInt(valInt);

                                    valShort = AppUtils.reverseShort((short) 1001);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(dataSize);
                                    data.writeInt(valInt);
                                    double min = Double.MAX_VALUE;
                                    double max = Double.MIN_VALUE;
                                    for (int i = 0; i < nodesCount; i++) {
                                        double v1 = d.getYAt(i);

                                        valLong = AppUtils.reverseDouble(v1);
                                        data.writeDouble(valLong);

                                        if (min > v1)
                                            min = v1;
                                        if (max < v1)
                                            max = v1;
                                    }

                                    valShort = AppUtils.reverseShort((short) 808);
                                    data.writeShort(valShort);

                                    valInt = AppUtils.reverseInt(8);
                                    data.writeInt(valInt);

                                    valLong = AppUtils.reverseDouble(min);
                                    data.writeDouble(valLong);

                                    // Only this branch writes the records 1011 (measurement
                                    // index), the optional blood pressure group, 1017 (share group
                                    // name) and 1012 (view index). They sit between the min and
                                    // max records. The importer handles each tag on its own, so
                                    // their position does not change loading.
                                    data.writeShort(AppUtils.reverseShort((short) 1011));
                                    data.writeInt(AppUtils.reverseInt(4));
                                    data.writeInt(AppUtils.reverseInt(branchSensor.getMeasurementIndex()));
                                    // Blood pressure values are written only when the branch has a
                                    // result. The importer marks a branch as having one whenever
                                    // any of the tags 1013 to 1016 appears.
                                    if (branchSensor.isHasBloodPressureResult()) {
                                        data.writeShort(AppUtils.reverseShort((short) 1013));
                                        data.writeInt(AppUtils.reverseInt(4));
                                        data.writeFloat(AppUtils.reverseFloat(branchSensor.getSystolic()));
                                        data.writeShort(AppUtils.reverseShort((short) 1014));
                                        data.writeInt(AppUtils.reverseInt(4));
                                        data.writeFloat(AppUtils.reverseFloat(branchSensor.getDiastolic()));
                                        data.writeShort(AppUtils.reverseShort((short) 1015));
                                        data.writeInt(AppUtils.reverseInt(4));
                                        data.writeFloat(AppUtils.reverseFloat(branchSensor.getMap()));
                                        data.writeShort(AppUtils.reverseShort((short) 1016));
                                        // Pulse is a short, so its record declares size 2.
                                        data.writeInt(AppUtils.reverseInt(2));
                                        data.writeShort(AppUtils.reverseShort(branchSensor.getPulse()));

                                    }
                                    {// share group name

                                        // Built like the other string records, encoded with
                                        // StandardCharsets.UTF_8, so the size is length + 4.
                                        byte[] name = branchSensor.getShareGroupName().getBytes(StandardCharsets.UTF_8);
                                        valShort = AppUtils.reverseShort((short) 1017);
                                        data.writeShort(valShort);
                                        int l = name.length;
                                        valInt = AppUtils.reverseInt(l + 4);
                                        data.writeInt(valInt);
                                        valInt = AppUtils.reverseInt(l);
                                        data.writeInt(valInt);
                                        data.write(name, 0, l);

                                    }
                                    data.writeShort(AppUtils.reverseShort((short) 1012));
                                    data.writeInt(AppUtils.reverseInt(4));
                                    data.writeInt(AppUtils.reverseInt(branchSensor.getViewIndex()));

                                    // In this branch the max record comes last for each branch,
                                    // after the records that follow the min record.
                                    data.writeShort(AppUtils.reverseShort((short) 809));
                                    data.writeInt(AppUtils.reverseInt(8));
                                    valLong = AppUtils.reverseDouble(max);
                                    data.writeDouble(valLong);

                                    //end of Points
                                }
                                //end of SensorData
                            }
                            data.flush();
                            data.close();
                        }
                    } catch (Exception ex) {
                        // On any write error the partly written file is deleted and attachmentUri
                        // is cleared, so onPostExecute attaches nothing and posts the error
                        // notification.
                        if (attachmentUri != null)
                            new File(attachmentUri.getPath()).delete();
                        attachmentUri = null;
                        return EnumSerializeExperimentResult.eUnExpectedError;
                    }
                } else {
                    //exporting CSV file
                    if (((exportOptions >> 1) & 1) != 0)
                        CSVFilePersister.exportCSV(exportExperiment);
                }
                // Also reached when bit 0 is clear and only the CSV path ran.
                return EnumSerializeExperimentResult.eOk;
            } catch (Exception ex) {
                // Errors outside the inner try post the error notification here but still return
                // eOk, so onPostExecute also runs its success steps.
                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorShareExperimentFromArchiveNotification.toString(), exportExperiment);
                return EnumSerializeExperimentResult.eOk;
            }
        }

        @Override
        protected void onPreExecute() {
            // Clearing the shared Uri first stops a previous export's file from being attached
            // when this run writes none.
            attachmentUri = null;
        }

        @Override
        protected void onPostExecute(EnumSerializeExperimentResult result) {
            // On success the file Uri is added to streams with the binary mime type. When the CSV
            // bit is clear, notifyExport sends the intent under
            // FinishShareExperimentFromArchiveNotification, and the line below posts that same
            // notification name again with the experiment.
            if (EnumSerializeExperimentResult.eOk == result) {
                if (attachmentUri != null) {
                    mimeTypes.add("application/octet-stream");
                    streams.add(Uri.parse("file://" + attachmentUri.getPath()));
                }
                if (((exportOptions >> 1) & 1) == 0)
                    notifyExport();

                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), exportExperiment);
            } else {
                // Errors are reported only if the latest export task was not cancelled.
                if (mMIBExportAsyncTask != null && !mMIBExportAsyncTask.isCancelled()) {
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorShareExperimentFromArchiveNotification.toString(), exportExperiment);
                }
            }

        }

    }

    /**
     * Parses a .mib record file. Folders and branches are created as their records arrive, so the
     * record order in the file decides where every value lands. A branch record that arrives
     * before any folder or branch exists throws, and the whole import returns eFailed.
     */
    private static class MIBImportAsyncTask extends
            AsyncTask<File, Float, EnumDeserializeExperimentResult> {

        /**
         * Target of the parse. onPreExecute sets it, in this class and in its MIE subclass, before
         * doInBackground runs.
         */
        MiLABXExperiment activeExperiment;

        @Override
        protected EnumDeserializeExperimentResult doInBackground(File... files) {
            try {
                File mFile = files[0];

                if (!mFile.exists()) {
                    mFile.mkdirs();
                }
                FileInputStream fis = new FileInputStream(mFile);
                DataInputStream data = new DataInputStream(fis);
                // Kind of the next 1001 array, set by the marker records 806 (X), 807 (Y), 823 and
                // 816. It stays in force until another marker appears.
                EnumArrayTypes mArrayFlage = EnumArrayTypes.eNone;
                // Reusable 8-byte buffer for each double in the arrays and for the min and max
                // payloads.
                byte[] xyLongValues = new byte[8];
                //Major version of file format
                if (AppUtils.reverseShort(data.readShort()) != 0) {
                    // A major version other than 0 stops the import before any folder is added.
                    data.close();
                    fis.close();
                    return EnumDeserializeExperimentResult.eFailed;
                }
                // Release and minor version are read only to move past them.
                AppUtils.reverseInt(data.readInt());
                AppUtils.reverseShort(data.readShort());

                // Set from record 2048. When it equals 1000, the rebuilt X values use a step of 1
                // instead of the rate multiplier.
                int xAxisSensorId = -1;
                //last read length, shared by the string records and the array length record
                int mLength = 0;
                //bytes of the last branch string, used as the name of a folder created by record 10
                byte[] lastStringBytes = null;
                // Experiment name from record 1. It is applied to activeExperiment only after the
                // whole file has been read, and stays null when the file has no such record.
                String mFileName = null;
                MiLABXDataFolder currentFolder = null;
                MiLABXDataBranch currentSensor = null;
                // Pending arrays of the current branch; both are cleared when record 8 starts the
                // next branch.
                float[] xValues = null;
                float[] yValues = null;
                // Step between rebuilt X values. It is replaced by the rate multiplier each time a
                // branch's record 813 is read, so a branch without record 813 keeps the previous
                // branch's step.
                double xAxisMultiplayer = 1;
                // The loop reads records while the stream reports bytes left, which for a file
                // stream is the rest of the file.
                int avalableBytes = data.available();
                while (avalableBytes > 0) {
                    //read dataType
                    short dataType = AppUtils.reverseShort(data.readShort());
                    // The payload size is checked against the bytes left, and a size larger than
                    // that ends the import with eFailed. Known tags then read their own payload,
                    // and only unknown tags are skipped by this size.
                    int dataSize = AppUtils.reverseInt(data.readInt());
                    //some invalid data Size,file's end is reached
                    if (data.available() < dataSize)
                        return EnumDeserializeExperimentResult.eFailed;
                    switch (dataType) {//go through elements
                        // Reads the length field and then exactly that many UTF-8 bytes.
                        // lastStringBytes is cleared so that this name is never reused for a
                        // folder made by record 10.
                        case 1: {//Experiment Name
                            mLength = AppUtils.reverseInt(data.readInt());
                            byte[] nameBytes = new byte[mLength];
                            data.readFully(nameBytes, 0, mLength);
                            mFileName = new String(nameBytes, "UTF-8");
                            lastStringBytes = null;
                            break;
                        }
                        case 8://a new branch starts, the points of the previous one are added first
                            // If the previous branch still holds both arrays, its sensor data is
                            // recreated and filled with pairs up to the shorter length: 5 X and 4
                            // Y values add 4 points.
                            if (currentSensor != null && xValues != null && yValues != null) {
                                currentSensor.createSensorData(currentSensor.getEnumDataOrigen());
                                int l = Math.min(xValues.length, yValues.length);
                                for (int i = 0; i < l; i++) {
                                    currentSensor.getData().add(xValues[i], yValues[i]);
                                }
                            }
                            // The new branch is attached to currentFolder, so a file with a branch
                            // before any folder record throws here and fails the import.
                            currentSensor = new MiLABXDataBranch(currentFolder, true);
                            currentFolder.addBranch(currentSensor);
                            xValues = null;
                            yValues = null;
                            break;
                        // The branch name bytes are also kept in lastStringBytes, so a later
                        // record 10 that finds no folder uses the latest branch name or unit as
                        // the folder name.
                        case 800:
                            //Branch Name
                            mLength = AppUtils.reverseInt(data.readInt());
                            lastStringBytes = new byte[mLength];
                            data.readFully(lastStringBytes, 0, mLength);
                            currentSensor.setBranchName(new String(lastStringBytes, "UTF-8"));
                            break;
                        case 802:
                            //sensor type
                            currentSensor.setSensorType(EnumSensors.toEnum(AppUtils.reverseInt(data.readInt())));
                            break;
                        case 804: {
                            //Legend Pref
                            int lprefs = AppUtils.reverseInt(data.readInt());
                            // The stored ordinal picks one EnumUnitState, which is used for all
                            // four arguments. An ordinal outside the enum throws and fails the
                            // import.
                            currentSensor.setDefaultUnitPrefix(AppUtils.EnumUnitState.values()[lprefs], AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.values()[lprefs]), AppUtils.EnumUnitState.values()[lprefs], AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.values()[lprefs]));
                            break;
                        }
                        case 2048:
                            xAxisSensorId = AppUtils.reverseInt(data.readInt());
                            break;
                        case 815:
                            break;
                        case 816:
                            mArrayFlage = EnumArrayTypes.eSyncedData;
                            break;
                        // mLength is shared with the string records, so record 1000 must come
                        // directly before its 1001 array, as the exporter writes it.
                        case 1000://Array Length
                            mLength = AppUtils.reverseInt(data.readInt());
                            break;
                        case 1001:
                            switch (mArrayFlage) {
                                // With a rate multiplier of 0.5 and mLength 4, the stored doubles
                                // are read past and X becomes 0, 0.5, 1.0, 1.5.
                                case eX:
                                    //the stored X values are skipped, X is rebuilt from the sample index
                                    xValues = new float[mLength];
                                    for (int i = 0; i < mLength; i++) {
                                        data.readFully(xyLongValues, 0, 8);
                                        if (xAxisSensorId == 1000)
                                            xAxisMultiplayer = 1;
                                        xValues[i] = (float) (i * xAxisMultiplayer);
                                    }
                                    break;
                                case eY:
                                    yValues = new float[mLength];
                                    for (int i = 0; i < mLength; i++) {
                                        data.readFully(xyLongValues, 0, 8);
                                        // Each Y value is decoded directly from its 8 raw bytes as
                                        // a little-endian double, instead of through the AppUtils
                                        // reverse helpers used for the other fields.
                                        yValues[i] = (float) ByteBuffer
                                                .wrap(xyLongValues)
                                                .order(ByteOrder.LITTLE_ENDIAN)
                                                .getDouble();
                                    }
                                    // When X was read first, as the exporter writes it, the
                                    // branch's sensor data is recreated and filled at once with
                                    // pairs up to the shorter length.
                                    if (xValues != null) {
                                        currentSensor.createSensorData(currentSensor.getEnumDataOrigen());
                                        int l = Math.min(xValues.length, mLength);
                                        for (int i = 0; i < l; i++) {
                                            currentSensor.getData().add(xValues[i], yValues[i]);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Creates a folder only when none exists yet, named from lastStringBytes,
                        // or "" when that is null; after a record 11 it does nothing. The exporter
                        // always writes 11 before 10, so each exported folder is created exactly
                        // once, by record 11.
                        case 0xa://Data Folder
                            if (currentFolder == null) {
                                currentFolder = new MiLABXDataFolder(activeExperiment,
                                        lastStringBytes != null ? new String(lastStringBytes, "UTF-8") : "", true);
                                currentFolder.setIsUsed(true);
                                activeExperiment.addDataFolder(currentFolder);
                            }
                            break;
                        // Every record 11 creates a new folder, marks it used, adds it to the
                        // experiment and makes it the target of the records that follow.
                        case 0xb: {//Folder Name
                            mLength = AppUtils.reverseInt(data.readInt());
                            byte[] nameBytes = new byte[mLength];
                            data.readFully(nameBytes, 0, mLength);
                            currentFolder = new MiLABXDataFolder(activeExperiment, new String(nameBytes, "UTF-8"), true);
                            currentFolder.setIsUsed(true);
                            activeExperiment.addDataFolder(currentFolder);
                            lastStringBytes = null;
                            break;
                        }
                        // Has-video flag: one boolean byte, matching the declared size of 1.
                        case 0xc://Has Video
                            currentFolder.setHasVideo(data.readBoolean());
                            break;
                        case 806:
                            mArrayFlage = EnumArrayTypes.eX;
                            break;
                        case 807:
                            mArrayFlage = EnumArrayTypes.eY;
                            break;
                        // The min and max payloads are read and discarded.
                        case 808://min
                            data.readFully(xyLongValues, 0, 8);
                            break;
                        case 809://max
                            data.readFully(xyLongValues, 0, 8);
                            break;
                        case 810://Branch Unit
                            mLength = AppUtils.reverseInt(data.readInt());
                            lastStringBytes = new byte[mLength];
                            data.readFully(lastStringBytes, 0, mLength);
                            currentSensor.setBranchUnit(new String(lastStringBytes, "UTF-8"));
                            break;
                        case 811:
                            currentSensor.setGlobalId(AppUtils.reverseInt(data.readInt()));
                            break;
                        case 812:
                            //IsLegendReccordEnabled
                            currentSensor.setLegendReccordEnabled(data.readBoolean());
                            break;
                        case 813:
                            //ExperimentRate
                            if (currentSensor != null) {
                                // The stored ordinal becomes the branch's rate and sets
                                // xAxisMultiplayer for the X array that follows. An ordinal
                                // outside EnumExperimentRate throws and fails the import.
                                currentSensor.setRate(EnumExperimentRate.values()[AppUtils.reverseInt(data.readInt())]);
                                xAxisMultiplayer = (float) AppUtils.getExperimentInterval(currentSensor.getRate()).TimeMultiplier;
                            }
                            break;
                        case 823:
                            mArrayFlage = EnumArrayTypes.eMidPoints;
                            break;
                        case 824:
                            data.readInt();
                            break;
                        case 825:
                            currentSensor.setStartSampleIndex(AppUtils.reverseInt(data.readInt()));
                            break;
                        // The exporter writes record 826 with a 4-byte payload, which is read and
                        // discarded here, just like record 824.
                        case 826:
                            data.readInt();
                            break;
                        // Notes are a string record and apply to the current folder.
                        case 1008: {
                            //Notes
                            mLength = AppUtils.reverseInt(data.readInt());
                            byte[] notesBytes = new byte[mLength];
                            data.readFully(notesBytes, 0, mLength);
                            currentFolder.setNotes(new String(notesBytes, "UTF-8"));
                            break;
                        }
                        // The data origin ordinal is applied to the current branch; an ordinal
                        // outside EnumDataOrigen throws and fails the import.
                        case 1009: {
                            //Enum Data Origen
                            MiLABXDataBranch.EnumDataOrigen eData = MiLABXDataBranch.EnumDataOrigen.values()[AppUtils.reverseInt(data.readInt())];
                            currentSensor.setEnumDataOrigen(eData);
                            break;
                        }
                        case 1010:
                            AppUtils.reverseShort(data.readShort());
                            break;
                        // The measurement and view index records are ignored when no branch exists
                        // yet, though their payload is still read.
                        case 1011:
                            if (currentSensor != null)
                                currentSensor.setMeasurementIndex(AppUtils.reverseInt(data.readInt()));
                            break;
                        case 1012:
                            if (currentSensor != null)
                                currentSensor.setViewIndex(AppUtils.reverseInt(data.readInt()));
                            break;
                        // Systolic, diastolic and MAP are stored as floats and truncated to int.
                        // Any of these records, or the pulse record, sets the blood pressure flag.
                        case 1013:
                            // Systolic
                            currentSensor.setSystolic((int) AppUtils.reverseFloat(data.readFloat()));
                            currentSensor.setHasBloodPressureResult(true);
                            break;
                        case 1014:
                            // Diastolic
                            currentSensor.setDiastolic((int) AppUtils.reverseFloat(data.readFloat()));
                            currentSensor.setHasBloodPressureResult(true);
                            break;
                        case 1015:
                            // Map
                            currentSensor.setMap((int) AppUtils.reverseFloat(data.readFloat()));
                            currentSensor.setHasBloodPressureResult(true);
                            break;
                        case 1016:
                            // pulse
                            currentSensor.setPulse(AppUtils.reverseShort(data.readShort()));
                            currentSensor.setHasBloodPressureResult(true);
                            break;
                        // The share group name bytes are always read, and the name is set only if
                        // a branch exists.
                        case 1017:
                            // share group name
                            mLength = AppUtils.reverseInt(data.readInt());
                            lastStringBytes = new byte[mLength];
                            data.readFully(lastStringBytes, 0, mLength);
                            if (currentSensor != null)
                                currentSensor.setShareGroupName(new String(lastStringBytes, "UTF-8"));
                            break;
                        default:
                            // Unknown tags are skipped by their declared size, which lets the
                            // reader pass over records it does not handle.
                            data.skipBytes(dataSize);
                    }//data type selection
                    avalableBytes = data.available();
                }
                data.close();
                fis.close();

                // The name is set only after the whole file was read without error; with no record
                // 1 it becomes null.
                activeExperiment.setExperimentName(mFileName);
                return EnumDeserializeExperimentResult.eOk;

            } catch (Exception ex) {
                // Any exception, from a truncated file to a bad ordinal, returns eFailed. Folders
                // and branches added before the error stay in activeExperiment.
                return EnumDeserializeExperimentResult.eFailed;
            }

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before doInBackground starts, so the whole parse writes
            // into the experiment that was active at that moment.
            activeExperiment = MiLABXDataHandler.AppData.getActiveExperiment();

        }

        @Override
        protected void onProgressUpdate(Float... progress) {
        }

        /**
         * Only success is reported: the saved x-axis sensor choice is reset and
         * FinishLoadExternalExperimentNotification is posted. On failure nothing is posted.
         */
        @Override
        protected void onPostExecute(EnumDeserializeExperimentResult result) {
            if (EnumDeserializeExperimentResult.eOk == result) {
                ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.EMPTY, -1, -1, -1);
                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), null);
            }

        }

    }

    /**
     * Reads a .mie file into the separate last-import experiment, then adds the branches of that
     * experiment's first folder to the last folder of the active experiment.
     */
    private static class MIEImportAsyncTask extends MIBImportAsyncTask {
        @Override
        protected void onPreExecute() {
            MiLABXDataHandler.AppData.resetLastImportExperiment();
            // activeExperiment is switched to the freshly reset import experiment, so the
            // inherited parser does not touch the active experiment while reading.
            this.activeExperiment = MiLABXDataHandler.AppData.getLastImportExperiment();
        }

        @Override
        protected void onPostExecute(EnumDeserializeExperimentResult result) {
            MiLABXExperiment loaded = MiLABXDataHandler.AppData.getActiveExperiment();
            // the received run's branches join the current run, where the chart shows them by group
            if (EnumDeserializeExperimentResult.eOk == result && this.activeExperiment.getFoldersCount() > 0) {
                // If the active experiment has 3 folders, the received branches are added to the
                // folder at index 2, which is then flagged as share-to-compare.
                MiLABXDataFolder compareFolder = loaded.getFolderAtIndex(loaded.getFoldersCount() - 1);
                for (MiLABXDataBranch branch : this.activeExperiment.getFolderAtIndex(0).getDataBranches())
                    compareFolder.addBranch(branch);
                compareFolder.setIsShareToCompare(true);
                loaded.setFromShareToCompare(true);
            }
            // Posted on success and on failure alike, with the import experiment as payload,
            // unlike the MIB task, which posts only on success.
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), this.activeExperiment);
        }
    }

    /**
     * Only the file extension differs from the MIB export, so the same record writer produces the
     * .mie file.
     */
    private static class MIEExportAsyncTask extends MIBExportAsyncTask {
        public MIEExportAsyncTask() {
            fileExtension = MIE_EXPORT_FILE_EXTENSION;
        }
    }

    /**
     * Callbacks of the save task, chosen by the task from its result.
     */
    public interface FilePeristerListener {

        /**
         * Called at the start of the save's background step, on the worker thread.
         */
        void onPreExecuteSave();

        /**
         * Called on the UI thread after a save whose result is not eFailed.
         */
        void onPostExecuteSave();

        /**
         * Called on the UI thread when the save returns eFailed, for example when the experiment
         * folder cannot be made.
         */
        void onExecutiveError();
    }

    /**
     * index of the active experiment's folder whose sampling rate is used when loading branches
     */
    static int folderIndex = 0;

    /**
     * The export task returns only eOk and eUnExpectedError, and its onPostExecute treats any
     * value other than eOk as an error.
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

    //    Result types of File deserializeing
    enum EnumDeserializeExperimentResult {
        /**
         * Shared by the save and import tasks, which return only eOk or eFailed.
         */
        eOk,
        eOk_temp,
        eFailed,
        eCanceled
    }

    /**
     * Marks which array the next 1001 record holds. eNone is the state before any marker record
     * has been read.
     */
    enum EnumArrayTypes {
        eNone,
        eX,
        eY,
        eMidPoints,
        eSyncedData
    }
}
