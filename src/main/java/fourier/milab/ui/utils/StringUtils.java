package fourier.milab.ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: hashing and base64 for the server requests, file names and extensions.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; "" when it cannot be read.
     */
    public static String streamToString(InputStream inputStream) {
        if (inputStream == null) return "";
        // The try closes the caller's stream on every path, including when reading fails.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // Decoding happens only after all bytes are read, so a multibyte character split
            // across two buffers stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Lower-case hex of the MD5 digest of the UTF-8 text.
     */
    public static String stringToMD5(String s) {
        return hexDigest("MD5", s);
    }

    /**
     * Lower-case hex of the SHA-1 digest of the UTF-8 text.
     */
    public static String SHA1(String s) {
        return hexDigest("SHA-1", s);
    }

    private static String hexDigest(String algorithm, String s) {
        try {
            // A null s throws NullPointerException here.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5 and SHA-1, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    public static String base64Encode(String s) {
        // NO_WRAP leaves out line breaks, which would otherwise split a header value.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String base64Decode(String s) {
        // DEFAULT decoding also accepts input that contains line breaks.
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The file name without its folder and extension, e.g. "a/b/intro.mp4" gives "intro".
     */
    public static String extractFileName(String path) {
        if (path == null) return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, so ".hidden" gives ".hidden".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension without the dot, e.g. "a/b/intro.mp4" gives "mp4"; "" when there is none.
     */
    public static String fileExt(String path) {
        if (path == null) return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Unlike extractFileName, this uses dot >= 0, so ".hidden" gives "hidden".
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Writes the text to the file (UTF-8); null when it cannot be written.
     */
    public static File stringToFile(String content, String path) {
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            // Overwrites any existing file at path.
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The display name a content provider gives the uri, else its last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        // Other schemes, and content uris without a display name, fall back to the last path
        // segment, which can be null.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && cursor.getString(index) != null)
                        return cursor.getString(index);
                }
            }
        }
        return uri.getLastPathSegment();
    }
}
