/*
 * Stage contract for attaching a stream Uri, optionally with a MIME type, that returns the next
 * stage T.
 */
package fourier.milabx.data.sharing;

import android.net.Uri;
import androidx.annotation.NonNull;

interface AcceptsExtraStream <T extends AcceptsExtraStream<T>> {

    @NonNull
    public abstract T stream(@NonNull Uri uri);

    @NonNull
    public abstract T stream(@NonNull Uri uri, @NonNull String mimeType);

}
