/*
 * Builds and sends a multipart/form-data POST by hand over HttpURLConnection. Calls must come in
 * order. connectForMultipart reads the boundary, opens the connection and holds its output stream.
 * Each addFormPart, addArrayFormPart or addFilePart call then writes one boundary-delimited part
 * to that stream. finishMultipart writes the closing delimiter and closes the stream, and
 * getResponse reads the answer and disconnects. The boundary, connection and stream are instance
 * state shared by these steps, and the part writers use a stream that stays null until
 * connectForMultipart has run.
 */
package fourier.milab.ui.server;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Multipart/form-data POST of text fields and files. The boundary is the one named in the
 * Content-Type header given to connectForMultipart, so header and body always agree.
 */
public class MiLABXHttpClient {
    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY_PARAM = "boundary=";
    /**
     * The connect timeout is 15 s, and the read timeout allows 60 s between reads of the answer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final String url;
    private HttpURLConnection connection;
    private OutputStream os;
    private String boundary;

    public MiLABXHttpClient(String url) {
        this.url = url;
    }

    /**
     * Opens the POST connection with the given headers; they must include the multipart
     * Content-Type with its boundary.
     */
    public void connectForMultipart(Map<String, String> headers) throws IOException {
        // The boundary comes from the caller's Content-Type header, so a header without
        // "boundary=" fails here before any connection opens.
        String contentType = headers.get(MiLABXServerAPI.HTTP_HEADER_CONTENT_TYPE);
        if (contentType == null || !contentType.contains(BOUNDARY_PARAM)) {
            throw new IOException("multipart Content-Type with a boundary is required");
        }
        // Everything after "boundary=" is trimmed and kept, e.g. "multipart/form-data;
        // boundary=abc123" gives "abc123".
        boundary = contentType.substring(contentType.indexOf(BOUNDARY_PARAM) + BOUNDARY_PARAM.length()).trim();

        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // A chunk length of 0 lets the platform pick the chunk size, so the body streams without a
        // known total length and files need not be buffered whole.
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Connection", "Keep-Alive");
        // Caller headers are set after the defaults, so one with the same name replaces
        // "Connection".
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.connect();
        // Every part writer uses this stream.
        os = connection.getOutputStream();
    }

    public void addFormPart(String paramName, String value) throws IOException {
        writeText(TWO_HYPHENS + boundary + CRLF);
        writeText("Content-Disposition: form-data; name=\"" + paramName + "\"" + CRLF);
        writeText("Content-Type: text/plain; charset=UTF-8" + CRLF);
        writeText(CRLF);
        // A null value is sent as an empty field instead of failing.
        writeText((value == null ? "" : value) + CRLF);
    }

    /**
     * Sends each value as its own part named paramName[].
     */
    public void addArrayFormPart(Integer[] values, String paramName) throws IOException {
        for (Integer value : values) {
            // For example, values {3, null} under "ids" give two parts named "ids[]", carrying "3"
            // and "".
            addFormPart(paramName + "[]", value == null ? "" : String.valueOf(value));
        }
    }

    /**
     * Sends the file at filePath. A file that cannot be read throws before anything is written,
     * so the caller can send a replacement part instead.
     */
    public void addFilePart(Context context, String paramName, String filePath) throws IOException {
        File file = new File(filePath);
        // The file is opened before the part header is written, so a missing file throws while the
        // body is still well-formed.
        InputStream is = new FileInputStream(file);
        try {
            writeFilePartHeader(paramName, file.getName());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            // Each part's content ends with CRLF before the next boundary line.
            writeText(CRLF);
        } finally {
            is.close();
        }
    }

    public void addFilePart(String paramName, String fileName, byte[] data) throws IOException {
        // A missing name falls back to paramName plus ".jpg", which also makes contentTypeOf
        // answer image/jpeg.
        String name = (fileName == null || fileName.isEmpty()) ? paramName + ".jpg" : fileName;
        writeFilePartHeader(paramName, name);
        os.write(data);
        writeText(CRLF);
    }

    public void finishMultipart() throws IOException {
        // The closing delimiter has two hyphens on both sides of the boundary, and closing the
        // stream afterwards ends the body, so no part can follow.
        writeText(TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF);
        os.flush();
        os.close();
    }

    /**
     * @return the body of a 200 answer, or null for any other status or a failed read
     */
    public String getResponse() {
        try {
            int code = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, gives null, the same result as a
            // failed read.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            is.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // The connection is released on every path, so the answer can be read once per
            // request.
            connection.disconnect();
        }
    }

    private void writeFilePartHeader(String paramName, String fileName) throws IOException {
        writeText(TWO_HYPHENS + boundary + CRLF);
        writeText("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"" + CRLF);
        writeText("Content-Type: " + contentTypeOf(fileName) + CRLF);
        writeText("Content-Transfer-Encoding: binary" + CRLF);
        writeText(CRLF);
    }

    private static String contentTypeOf(String fileName) {
        // Matching uses the lower-cased name, so "PHOTO.JPG" gives image/jpeg; other extensions
        // get application/octet-stream.
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    private void writeText(String text) throws IOException {
        // Header lines and field values alike are encoded as UTF-8.
        os.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
