/*
 * Resolves and writes a CSV file named after fileName inside the CSV subfolder of an experiment
 * folder that MiLABXFilePersister builds from the same name. storeFile writes the given text to
 * that file, while file() only resolves the File. Both create the CSV folder when it is missing
 * and return null when the folder cannot be written to. The names can be set through the
 * constructors or the setters before either call.
 */
package fourier.milab.ui.export.csv.helper;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.export.mib.MiLABXFilePersister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    String dirName;

    String fileName;

    /**
     * Both names start with the same fixed default.
     */
    public FileHelper() {
        dirName = "AbdyCSV";
        fileName = "AbdyCSV";
    }

    public FileHelper(String dirName, String fileName) {
        this.dirName = dirName;
        this.fileName = fileName;
    }

    /**
     * The file is <fileName>.csv and FileOutputStream replaces any earlier content; the bytes come
     * from String.getBytes in the platform default charset. An IOException while writing is caught
     * and the File is still returned.
     */
    public File storeFile(String csvData)  {
        File dir = MiLABXFilePersister.buildExperimentFolder(this.fileName, MiLABXApplication.sharedInstance().getApplicationContext());
        File csvFolder = new File(dir.getAbsolutePath() + "/" + MiLABXFilePersister.CSVFILES_FOLDER_NAME + "/");
        if(!csvFolder.exists()){
            csvFolder.mkdirs();
        }
        File file= null;
        if (csvFolder.canWrite()) {
            file = new File(csvFolder, getFileName() + ".csv");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(csvData.getBytes());
                out.close();
            } catch (IOException e) {
            }
        }
        return file;
    }

    /**
     * Get the csv file to export
     */
    public File file() {
        File dir = MiLABXFilePersister.buildExperimentFolder(this.fileName, MiLABXApplication.sharedInstance().getApplicationContext());
        // If no experiment folder can be built, null is returned before any folder is created.
        if (dir == null) {
            return null;
        }
        File csvFolder = new File(dir.getAbsolutePath() + "/" + MiLABXFilePersister.CSVFILES_FOLDER_NAME + "/");
        if(!csvFolder.exists()){
            csvFolder.mkdirs();
        }
        File file= null;
        // A folder that cannot be written to yields null, even though mkdirs may just have run.
        if (csvFolder.canWrite()) {
            file = new File(csvFolder, getFileName() + ".csv");
        }
        return file;
    }

}
