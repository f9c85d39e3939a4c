/*
 * Copies a folder tree into a zip archive and back, with both directions using copy to stream
 * through an 8 KB buffer. zipDir walks the folder recursively through addToZip, writing an entry
 * ending in "/" for each subfolder before its contents. unzipDir reads entries in order and
 * recreates folders and files under the target, checking each path first.
 */
package fourier.milab.ui.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file and unpacks one into a folder (workbook packages).
 */
public class ZipUtils {

    /**
     * Unpacks the zip into dir (created if missing) and returns dir's path.
     */
    public static String unzipDir(String zip, String dir) throws IOException {
        File target = new File(dir);
        if (!target.exists() && !target.mkdirs())
            throw new IOException("Cannot create " + dir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Canonical paths resolve ".." and symbolic links, so the check below compares where
            // each entry really lands.
            String base = target.getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                String outPath = out.getCanonicalPath();
                // An entry such as ../x resolves outside base and raises IOException, while
                // entries already extracted stay on disk. Adding the separator keeps a sibling
                // folder such as base2 from passing the prefix test.
                if (!outPath.equals(base) && !outPath.startsWith(base + File.separator))
                    throw new IOException("Entry outside target folder: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A file entry may come before or without an entry for its folder, so the
                    // parent folders are created first.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // Reading stops at the end of the current entry, so the stream is then
                        // ready for closeEntry and the next entry.
                        copy(in, os);
                    }
                }
                in.closeEntry();
            }
        }
        return target.getAbsolutePath();
    }

    /**
     * Packs everything under dir into zip, with paths relative to dir.
     */
    public static void zipDir(String dir, String zip) throws IOException {
        File source = new File(dir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The empty prefix keeps dir itself out of the entry names, so its children appear at
            // the archive root.
            addToZip(source, "", out);
        }
    }

    private static void addToZip(File folder, String prefix, ZipOutputStream out) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the path is not a readable folder, which leaves the archive
        // empty rather than failing.
        if (files == null)
            return;
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // The trailing "/" marks the entry as a directory, which is what isDirectory tests
                // when unzipping. It also keeps empty folders in the archive.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addToZip(file, name + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
