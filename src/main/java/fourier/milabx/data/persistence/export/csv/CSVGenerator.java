/*
 * Collects named lists of table objects with addTable, and generate then writes them all in the
 * order they were added. For each object, the list's name is written on its own line and the
 * object's string form is split into records. writeRecords turns the first record's field names
 * into a header and every record's values into a row. Header names are always quoted, and values
 * only when they hold a comma, a double quote or a line break.
 */
package fourier.milabx.data.persistence.export.csv;

import android.net.Uri;

import fourier.milabx.data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tables of an experiment to one CSV file. Each table is an object whose toString() is
 * the folder's CSV buffer: records of the form {Name='value',Name='value'} separated by '#'. The
 * file gets the title and the experiment name on its first line, then per table its name, a header
 * row of the record names and one row of values per record.
 */
public class CSVGenerator {

    private final String mTitle;
    private final String mExperimentName;
    private final List<String> mTableNames = new ArrayList<>();
    /**
     * Parallel to mTableNames: index t holds the list whose objects are all written under name t.
     */
    private final List<List> mTables = new ArrayList<>();

    public CSVGenerator(String title, String experimentName) {
        mTitle = title;
        mExperimentName = experimentName;
    }

    public void addTable(String name, ArrayList tables) {
        mTableNames.add(name);
        mTables.add(tables);
    }

    /**
     * Writes the file into the program's external data folder and returns its Uri, or null when it
     * could not be written.
     */
    public Uri generate() {
        File dir = new File(DataManager.filesExternallFolderPath);
        if (!dir.exists() && !dir.mkdirs())
            return null;
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File file = new File(dir, mExperimentName + ".csv");

        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(quote(mTitle) + CSVProperties.COMMA + quote(mExperimentName) + CSVProperties.NEW_LINE);
            for (int t = 0; t < mTables.size(); t++) {
                for (Object table : mTables.get(t)) {
                    // The name line is repeated before every object in the list, not written once
                    // per list.
                    out.write(quote(mTableNames.get(t)) + CSVProperties.NEW_LINE);
                    writeRecords(out, String.valueOf(table));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is left in place when writing fails.
            return null;
        }
        return Uri.fromFile(file);
    }

    private static void writeRecords(Writer out, String content) throws IOException {
        boolean headerWritten = false;
        // Each call writes its own header from the first well-formed record. Pieces not wrapped in
        // the brackets are skipped, so text such as "null" produces no rows.
        for (String record : content.split("#")) {
            record = record.trim();
            if (!record.startsWith(CSVProperties.BRACKET_OPEN) || !record.endsWith(CSVProperties.BRACKET_CLOSE))
                continue;
            record = record.substring(1, record.length() - 1);

            List<String> names = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // The text splits at a separator only where what follows it reaches =' before any
            // apostrophe, or where the record ends. In A='1,2',B='3', the comma inside '1,2' is
            // followed by 2', so it stays in the value, giving A with 1,2 and B with 3.
            for (String field : record.split(CSVProperties.COMMA + "(?=[^']*='|$)")) {
                int eq = field.indexOf("=" + CSVProperties.APOSTROPHE);
                if (eq < 0)
                    continue;
                names.add(field.substring(0, eq));
                // The value starts after the =' marker, and its closing apostrophe, if there is
                // one, is dropped.
                String value = field.substring(eq + 2);
                if (value.endsWith(CSVProperties.APOSTROPHE))
                    value = value.substring(0, value.length() - 1);
                values.add(value);
            }
            if (!headerWritten) {
                out.write(join(names, true) + CSVProperties.NEW_LINE);
                headerWritten = true;
            }
            // Values are written in each record's own order, with no check that they line up with
            // the header.
            out.write(join(values, false) + CSVProperties.NEW_LINE);
        }
    }

    private static String join(List<String> cells, boolean quoted) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0)
                sb.append(CSVProperties.COMMA);
            sb.append(quoted || needsQuoting(cells.get(i)) ? quote(cells.get(i)) : cells.get(i));
        }
        return sb.toString();
    }

    private static boolean needsQuoting(String cell) {
        return cell != null && (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r"));
    }

    private static String quote(String cell) {
        // Inner double quotes are doubled and null becomes an empty quoted cell, so a"b is written
        // as "a""b".
        return "\"" + (cell == null ? "" : cell.replace("\"", "\"\"")) + "\"";
    }
}
