package fourier.milabx.data.sharing;

import android.content.Intent;
import android.net.Uri;
import androidx.annotation.NonNull;

/**
 * Path that shares text and streams together (after ignoreSpecification). Stream calls pass to the
 * shared builder and return this, so more streams can follow before build or share.
 */
public class TextAndStreamBuilder extends OptionalExtraBuilder<TextAndStreamBuilder>
        implements AcceptsExtraStream<TextAndStreamBuilder>, Buildable {

    TextAndStreamBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
    }

    @Override
    @NonNull
    public TextAndStreamBuilder stream(@NonNull Uri uri) {
        this.builder.stream(uri);
        return this;
    }

    @Override
    @NonNull
    public TextAndStreamBuilder stream(@NonNull Uri uri, @NonNull String mimeType) {
        this.builder.stream(uri, mimeType);
        return this;
    }

    @NonNull
    public Intent build() {
        return builder.build();
    }

    public void share() {
        builder.share();
    }

    public void share(@NonNull CharSequence title) {
        builder.share(title);
    }

    @Override
    protected TextAndStreamBuilder getSelf() {
        return this;
    }
}
