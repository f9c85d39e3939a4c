/*
 * Base class for the sharing builder stages that lets recipients, a subject and attachments be
 * added at any stage. Each setter forwards to the shared ShareIntentBuilder and returns getSelf(),
 * so chained calls keep the concrete subclass type.
 */
package fourier.milabx.data.sharing;

import android.net.Uri;
import androidx.annotation.NonNull;

import java.util.Collection;

public abstract class OptionalExtraBuilder <T extends OptionalExtraBuilder<T>> {

    /**
     * Every stage created from the same builder writes into this one instance.
     */
    protected final ShareIntentBuilder builder;

    public OptionalExtraBuilder(ShareIntentBuilder bldr) {
        builder = bldr;
    }

    @NonNull
    public T subject(@NonNull String text) {
        builder.subject(text);
        return getSelf();
    }

    /**
     * email and to behave the same way; both forward to builder.to.
     */
    @NonNull
    public T email(@NonNull String email) {
        builder.to(email);
        return getSelf();
    }

    /**
     * Forwards to builder.stream with an explicit MIME type.
     */
    @NonNull
    public T attachment(@NonNull Uri attachmentUrl, @NonNull String MimeType) {
        builder.stream(attachmentUrl, MimeType);
        return getSelf();
    }

    @NonNull
    public T email(@NonNull Collection<String> emails) {
        builder.to(emails);
        return getSelf();
    }

    @NonNull
    public T to(@NonNull String email) {
        builder.to(email);
        return getSelf();
    }

    @NonNull
    public T to(@NonNull Collection<String> recipients) {
        builder.to(recipients);
        return getSelf();
    }

    @NonNull
    public T cc(@NonNull String recipient) {
        builder.cc(recipient);
        return getSelf();
    }

    @NonNull
    public T cc(@NonNull Collection<String> recipients) {
        builder.cc(recipients);
        return getSelf();
    }

    @NonNull
    public T bcc(@NonNull String recipient) {
        builder.bcc(recipient);
        return getSelf();
    }

    @NonNull
    public T bcc(@NonNull Collection<String> emails) {
        builder.bcc(emails);
        return getSelf();
    }

    /**
     * Each subclass returns this, typed as T.
     */
    protected abstract T getSelf();
}
