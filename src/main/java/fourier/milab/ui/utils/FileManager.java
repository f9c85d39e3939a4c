/*
 * Filesystem helpers. Static methods copy a file or directory tree into a target directory and
 * delete a file or tree, each returning 0 or -1. An instance keeps a stack of paths that starts at
 * "/" and then "/sdcard", and isDirectory resolves names against the top of that stack. Copies and
 * deletes recurse into subdirectories, but the results of those nested calls are not checked.
 */
package fourier.milab.ui.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

public class FileManager {
    private boolean mShowHiddenFiles = false;
    private int mSortType = 1;

    private static final int SORT_NONE = 0;
    private static final int SORT_ALPHA = 1;
    private static final int SORT_TYPE = 2;
    private static final int SORT_SIZE = 3;

    private long mDirSize = 0;
    private ArrayList<String> mDirContent = new ArrayList<String>();

    private Stack<String> mPathStack = new Stack<String>();
    private static final int BUFFER = 2048;

    public FileManager() {
        mPathStack.push("/");
        // Pushes "/" + "sdcard", i.e. "/sdcard", so a new instance starts with "/sdcard" on top.
        mPathStack.push(mPathStack.peek() + "sdcard");
    }

    /**
     * The copy keeps the source's last path segment, slash included, e.g. source "/a/b.txt" into
     * target "/c" makes "/c/b.txt". A directory source gets a new directory of the same name and
     * each entry is copied into it recursively. Returns -1 when the target is not writable, on an
     * IOException, or when mkdir fails; otherwise it returns 0.
     */
    public static int copyToDirectory(String source, String target){		
        File src = new File(source);
        File dir = new File(target);
        String files[] = null;	

        int read = 0;	
        byte data[] = new byte[BUFFER];

        // Make sure the source is a file and the directory is a directory
        // and can be written
        if (src.isFile() && dir.isDirectory() && dir.canWrite()){
            String name = source.substring(source.lastIndexOf("/"), source.length());
            File newFile = new File(target + name);

            try {			
                BufferedOutputStream dest =
                        new BufferedOutputStream(new FileOutputStream(newFile));
                BufferedInputStream is =
                        new BufferedInputStream(new FileInputStream(src));

                // Copies in chunks of up to 2048 bytes until read returns -1 at end of stream.
                while ((read = is.read(data, 0, BUFFER)) != -1)
                    dest.write(data, 0, read);

                dest.flush();
                is.close();
                dest.close();

            } catch (IOException e) {
                return -1;
            }
        } else if (src.isDirectory() && dir.isDirectory() && dir.canWrite()){
            files = src.list();
            String newTarget = target + source.substring(source.lastIndexOf("/"), source.length());
            int numberOfFiles = files.length;			

            try {
                // mkdir also returns false when the directory already exists, so copying a
                // directory into a target that already holds one of the same name returns -1
                // before any entry is copied. An exception thrown by mkdir is only printed, and
                // copying continues.
                if (!new File(newTarget).mkdir()){
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < numberOfFiles; i++){
                copyToDirectory(source + "/" + files[i], newTarget);
            }

        } else if (!dir.canWrite()) return -1;

        return 0;
    }

    /**
     * Entries are copied into the target plus the source's last segment, e.g. "/a/dir" into "/b"
     * goes to "/b/dir". This method does not create that directory. Because per-entry results are
     * ignored, it returns 0 whenever both paths are directories.
     */
    public static int copyContentToDirectory(String source, String target){
        File src = new File(source);
        File dir = new File(target);
        String files[] = null;	

        // Make sure the source is a directory and the target is a directory
        if (src.isDirectory() && dir.isDirectory()){		
            files = src.list();
            String newTarget = target + source.substring(source.lastIndexOf("/"), source.length());
            int numberOfFiles = files.length;				

            for (int i = 0; i < numberOfFiles; i++){
                copyToDirectory(source + "/" + files[i], newTarget);
            }

        } else return -1;

        return 0;
    }

    /**
     * A file is deleted only if it is writable, and 0 is returned whatever delete() reports. A
     * directory must be readable and is emptied recursively, and 0 is returned only when its final
     * delete succeeds. All other cases return -1.
     */
    public static int deleteTarget(String filePath) {
        File child = new File(filePath);

        if (child.exists() && child.isFile() && child.canWrite()) {
            // It's a file so just delete it
            child.delete();
            return 0;
        }
        if (child.exists() && child.isDirectory() && child.canRead()) {
            // It's a directory so delete the files and directory recursively
            String[] files = child.list();

            // The directory is empty so delete it
            if (files != null && files.length == 0) {
                child.delete();
                return 0;
            }
            // Results of nested deletes are ignored. If any entry remains, the final delete of
            // this directory fails and -1 is returned.
            if (files != null && files.length > 0) {	
                for (int i = 0; i < files.length; i++) {
                    File temp = new File(child.getAbsolutePath() + "/" + files[i]);

                    // Recursive delete
                    if (temp.isDirectory()) {
                        deleteTarget(temp.getAbsolutePath());
                    } else if (temp.isFile()) {
                        temp.delete();
                    }

                }
            }

            // Now the dir should be empty so delete it
            if (child.exists() && child.delete()) {
                return 0;
            }
        }

        return -1;
    }

    public boolean isDirectory(String filePath) {
        // Joins with "/", e.g. with "/sdcard" on top, "music" resolves to "/sdcard/music".
        File file = new File(mPathStack.peek() + "/" + filePath);
        return file.isDirectory();
    }
}
