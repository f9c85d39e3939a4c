/*
 * Stage reached through ignoreSpecification that accepts text and a stream together.
 */
package fourier.milabx.data.sharing;

import android.net.Uri;
import androidx.annotation.NonNull;

public class TextAndStreamNoBuilder extends OptionalExtraBuilder<TextAndStreamNoBuilder>
        implements AcceptsSingleExtraText<StreamBuilder>,
        AcceptsExtraStream<TextAndStreamBuilder> {

    TextAndStreamNoBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
        // This runs when the stage is created, so the shared builder is flagged before any text or
        // stream is added.
        shareIntentBuilder.ignoreSpecification();
    }

    @NonNull
    public TextAndStreamBuilder stream(@NonNull Uri uri) {
        return new TextAndStreamBuilder(builder).stream(uri);
    }

    @NonNull
    public TextAndStreamBuilder stream(@NonNull Uri uri, @NonNull String mimeType) {
        return new TextAndStreamBuilder(builder).stream(uri, mimeType);
    }

    /**
     * The text is written directly to the shared builder, and a StreamBuilder stage wrapping that
     * builder is returned.
     */
    @NonNull
    public StreamBuilder text(@NonNull String text) {
        this.builder.text(text);
        return new StreamBuilder(builder);
    }

    @Override
    protected TextAndStreamNoBuilder getSelf() {
        return this;
    }
}
