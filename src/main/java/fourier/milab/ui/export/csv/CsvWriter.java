package fourier.milab.ui.export.csv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Writes rows to a CSV file: fields separated by commas, quoted with '"' only when they need it,
 * one row per line.
 */
public class CsvWriter {

    private static final char FIELD_SEPARATOR = ',';
    private static final char TEXT_DELIMITER = '"';

    /**
     * Each row is a String[]; a null field is written as an empty one. The file is replaced.
     */
    public void write(File file, Charset charset, Collection<Object> rows) throws IOException {
        try (CsvAppender appender = new CsvAppender(new OutputStreamWriter(new FileOutputStream(file), charset),
                FIELD_SEPARATOR, TEXT_DELIMITER, false, CSVProperties.NEW_LINE.toCharArray())) {
            for (Object row : rows)
                appender.appendLine((String[]) row);
        }
    }
}
