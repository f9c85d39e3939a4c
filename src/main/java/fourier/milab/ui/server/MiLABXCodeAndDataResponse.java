package fourier.milab.ui.server;

/**
 * Status code, body text and parsed body of one server answer, with the Last-Modified time the
 * answer carried.
 */
public class MiLABXCodeAndDataResponse<T> {
    public int code;
    public String json;
    public T data;
    /**
     * Only this field is fixed at construction. code, json and data are filled in afterwards.
     */
    private final long lastModifiedTime;

    public MiLABXCodeAndDataResponse(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }
}
