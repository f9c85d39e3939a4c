/*
 * Starting stage of the share builder, before any text or stream is set. The first text call moves
 * to a TextBuilder and the first stream call to a StreamBuilder, each wrapping the same
 * ShareIntentBuilder. ignoreSpecification moves to a TextAndStreamNoBuilder.
 */
package fourier.milabx.data.sharing;

import android.net.Uri;
import androidx.annotation.NonNull;

import java.util.Collection;

public class ShareIntentNoBuilder extends OptionalExtraBuilder<ShareIntentNoBuilder>
        implements AcceptsExtraText<TextBuilder>,
        AcceptsExtraStream<StreamBuilder> {

    ShareIntentNoBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
    }

    /**
     * The new stage's constructor calls ignoreSpecification on the shared builder.
     */
    public TextAndStreamNoBuilder ignoreSpecification() {
        return new TextAndStreamNoBuilder(builder);
    }

    @Override
    @NonNull
    public TextBuilder text(@NonNull String text) {
        return new TextBuilder(builder).text(text);
    }

    @Override
    @NonNull
    public TextBuilder text(@NonNull Collection<String> items) {
        return new TextBuilder(builder).text(items);
    }

    @Override
    @NonNull
    public StreamBuilder stream(@NonNull Uri uri) {
        return new StreamBuilder(builder).stream(uri);
    }

    @Override
    @NonNull
    public StreamBuilder stream(@NonNull Uri uri, @NonNull String mimeType) {
        return new StreamBuilder(builder).stream(uri, mimeType);
    }

    @Override
    protected ShareIntentNoBuilder getSelf() {
        return this;
    }
}
