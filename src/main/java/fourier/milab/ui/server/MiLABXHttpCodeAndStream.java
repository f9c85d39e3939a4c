package fourier.milab.ui.server;

import java.io.InputStream;

/**
 * Raw outcome of one HTTP request: status code, reason phrase, body stream and the
 * Last-Modified time of the answer (0 when the server sent none).
 */
public class MiLABXHttpCodeAndStream {
    /**
     * Stays 0 when the request could not be made at all; see MiLABXHttpUtil.post.
     */
    public int code;
    public String line;
    public InputStream inputStream;
    public long lastModifiedTime;
}
