package fourier.milabx.data.sharing;

import android.content.Intent;
import android.net.Uri;
import androidx.annotation.NonNull;

/**
 * Last step of the paths that share streams. Stream calls pass to the shared builder and return
 * getSelf(), so more streams can follow before build or share.
 */
public abstract class ExtraStreamBuilder <T extends ExtraStreamBuilder<T>> extends OptionalExtraBuilder<T>
        implements AcceptsExtraStream<T>, Buildable {

    /**
     * Only the step builders in this package create it, and every step shares the one
     * ShareIntentBuilder.
     */
    ExtraStreamBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
    }

    @Override
    @NonNull
    public T stream(@NonNull Uri uri) {
        this.builder.stream(uri);
        // getSelf returns the concrete step type, so a chained call keeps that step's methods.
        return getSelf();
    }

    @Override
    @NonNull
    public T stream(@NonNull Uri uri, @NonNull String mimeType) {
        this.builder.stream(uri, mimeType);
        return getSelf();
    }

    @NonNull
    public Intent build() {
        // Each call makes a new Intent from everything collected so far.
        return builder.build();
    }

    public void share() {
        builder.share();
    }

    public void share(@NonNull CharSequence title) {
        builder.share(title);
    }
}
