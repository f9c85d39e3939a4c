package fourier.milab.ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a uri picked by the user into a file path the app can open as a File.
 */
public class RealPathUtil {

    /**
     * A file uri gives its path; a content uri gives the file the provider names, or else a copy
     * of its content in the app's cache. Null when the content cannot be read.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // The DATA column may be missing, empty or point to a file the app cannot read; each of
        // these falls through to copying.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (path != null && new File(path).canRead())
                        return path;
                }
            }
        } catch (Exception e) {
            // Providers without a data column are read through the stream below.
        }
        String name = StringUtils.getFileName(context, uri);
        // Only the last name part is used, so the copy stays in the cache folder. A later pick
        // with the same name overwrites it.
        File copy = new File(context.getCacheDir(), name == null ? "picked_file" : new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            // Null here means the provider gave no content for the uri.
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
