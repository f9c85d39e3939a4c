package fourier.milab.ui.export.csv;

import java.io.IOException;
import java.io.Writer;

/**
 * An unsynchronized buffered writer: characters are gathered in a buffer and handed to the
 * wrapped writer when it is full, on flush and on close.
 */
final class FastBufferedWriter extends Writer {

    /**
     * Writes longer than this go straight to the wrapped writer; shorter ones are copied into the
     * buffer.
     */
    private static final int BUFFER_SIZE = 8192;

    private final Writer out;
    private final char[] buf = new char[BUFFER_SIZE];
    /**
     * Count of chars waiting in buf, from 0 to BUFFER_SIZE; buf[0..pos) is not yet written out.
     */
    private int pos;

    FastBufferedWriter(Writer out) {
        this.out = out;
    }

    @Override
    public void write(int c) throws IOException {
        // A full buffer is emptied before the next char goes in, so pos never passes buf.length.
        if (pos == buf.length)
            flushBuffer();
        buf[pos++] = (char) c;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // The buffer is emptied first so the wrapped writer still gets all chars in the order
        // written.
        if (len > buf.length) {
            flushBuffer();
            out.write(cbuf, off, len);
            return;
        }
        // A write of 500 chars at pos 8000 empties the buffer first and then fills buf[0..500).
        if (pos + len > buf.length)
            flushBuffer();
        System.arraycopy(cbuf, off, buf, pos, len);
        pos += len;
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        if (len > buf.length) {
            flushBuffer();
            out.write(str, off, len);
            return;
        }
        if (pos + len > buf.length)
            flushBuffer();
        str.getChars(off, off + len, buf, pos);
        pos += len;
    }

    private void flushBuffer() throws IOException {
        if (pos > 0) {
            out.write(buf, 0, pos);
            pos = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flushBuffer();
        out.close();
    }
}
