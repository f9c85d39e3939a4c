/*
 * Writes CSV records field by field through a FastBufferedWriter that wraps the given writer. A
 * separator is put before every field except the first of a line, and a field is enclosed in the
 * text delimiter when it holds the separator, a CR, an LF or the delimiter itself, or always when
 * alwaysDelimitText is set. The newline flag records whether the next field starts a line, and
 * endLine writes the configured line delimiter and sets it again. flush and close act on the
 * wrapping writer.
 */
package fourier.milab.ui.export.csv;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/**
 * The csv appender.
 */
public final class CsvAppender implements Closeable, Flushable {
    private static final char LF = '\n';

    private static final char CR = '\r';

    private final char textDelimiter;

    private final boolean alwaysDelimitText;

    private final char fieldSeparator;

    /**
     * True until the first field of a line is written; it decides whether appendField writes a
     * separator first.
     */
    private boolean newline = true;

    private final char[] lineDelimiter;

    private final Writer writer;

    /**
     * Package-private, so instances come from code in this package; every write goes through the
     * wrapper created here.
     */
    CsvAppender(Writer writer, char fieldSeparator, char textDelimiter, boolean alwaysDelimitText,
                char[] lineDelimiter) {
        this.writer = new FastBufferedWriter(writer);
        this.fieldSeparator = fieldSeparator;
        this.textDelimiter = textDelimiter;
        this.alwaysDelimitText = alwaysDelimitText;
        this.lineDelimiter = lineDelimiter;
    }

    public void appendField(String field) throws IOException {
        boolean newline = this.newline;
        if (!newline)
            writer.write(fieldSeparator);
        else
            this.newline = false;

        // With alwaysDelimitText a null field becomes an empty quoted pair such as ""; otherwise
        // it writes nothing, so only its separator marks the field.
        if (field == null) {
            boolean quoted = this.alwaysDelimitText;
            if (quoted) {
                writer.write(textDelimiter);
                writer.write(textDelimiter);
            }
            return;
        }

        boolean quote = this.alwaysDelimitText;
        boolean quoteChecked = false;

        // The separator, CR and LF only force quoting, while the delimiter also means it must be
        // doubled, so the scan stops at the first delimiter because nothing later can change the
        // result.
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == textDelimiter) {
                quote = true;
                quoteChecked = true;
            } else if (c == fieldSeparator || c == LF || c == CR)
                quote = true;
            if (quoteChecked)
                break;
        }

        if (quote)
            writer.write(textDelimiter);

        // Each delimiter is doubled: with '"' as delimiter, the field a"b is written as "a""b".
        if (quoteChecked) {
            for (int i = 0; i < field.length(); i++) {
                char c = field.charAt(i);
                if (c == textDelimiter)
                    writer.write(textDelimiter);
                writer.write(c);
            }
        } else
            writer.write(field);

        if (quote)
            writer.write(textDelimiter);
    }

    /**
     * Each value becomes one field and the line is then ended; with no values only the line
     * delimiter is written.
     */
    public void appendLine(String... values) throws IOException {
        for (String value : values)
            appendField(value);
        endLine();
    }

    public void endLine() throws IOException {
        writer.write(lineDelimiter);

        newline = true;
    }

    public void close() throws IOException {
        writer.close();
    }

    public void flush() throws IOException {
        writer.flush();
    }
}
