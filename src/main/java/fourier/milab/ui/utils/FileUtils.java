package fourier.milab.ui.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * File copying and file-name parsing for workbook packages.
 */
public class FileUtils {

    /**
     * A file path split into its parts; name is the file name without the extension.
     */
    public static class FilePath {
        public String name;
    }

    /**
     * Overwrites destination. Both streams are closed even when a read or write fails.
     */
    public static void copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
    }

    /**
     * The name of the file at path. Its extension is dropped when it is one of types, where ""
     * stands for any extension; e.g. "/books/intro.pdf" with [""] gives "intro".
     */
    public static FilePath parseFilePath(String path, List<String> types) {
        FilePath filePath = new FilePath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names like ".config" whole. "a.tar.gz" with ["gz"] gives "a.tar"; with
        // ["pdf"] the name is kept as is.
        if (dot > 0 && (types.contains("") || types.contains(name.substring(dot + 1))))
            name = name.substring(0, dot);
        filePath.name = name;
        return filePath;
    }
}
