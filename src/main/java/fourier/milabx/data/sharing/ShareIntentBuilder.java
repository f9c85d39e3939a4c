/*
 * Collects texts, streams, recipients and a subject through package-private setters that the step
 * builders call, then turns them into one ACTION_SEND or ACTION_SEND_MULTIPLE Intent in build.
 * Streams take priority: once any stream is added, texts are left out unless ignoreSpecification
 * was called, and the stream types decide the Intent type. share wraps the built Intent in a
 * system chooser and starts it from the stored activity.
 */
package fourier.milabx.data.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds everything the step builders collect for one share Intent and builds it. Start with
 * from(activity): the returned step decides whether text, a stream or (after ignoreSpecification)
 * both are shared.
 */
public class ShareIntentBuilder {

    private final Activity activity;
    private final ArrayList<String> texts = new ArrayList<>();
    private final ArrayList<Uri> streams = new ArrayList<>();
    private final ArrayList<String> to = new ArrayList<>();
    private final ArrayList<String> cc = new ArrayList<>();
    private final ArrayList<String> bcc = new ArrayList<>();
    private String subject;
    private String mimeType;
    private boolean ignoreSpecification;

    private ShareIntentBuilder(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * The constructor is private, so every builder starts here with empty lists.
     */
    @NonNull
    public static ShareIntentNoBuilder from(@NonNull Activity activity) {
        return new ShareIntentNoBuilder(new ShareIntentBuilder(activity));
    }

    /**
     * Keeps texts next to streams in build, and stops several texts alone from making the Intent
     * multiple.
     */
    void ignoreSpecification() {
        ignoreSpecification = true;
    }

    void subject(String text) {
        subject = text;
    }

    void to(String email) {
        to.add(email);
    }

    void to(Collection<String> emails) {
        to.addAll(emails);
    }

    void cc(String email) {
        cc.add(email);
    }

    void cc(Collection<String> emails) {
        cc.addAll(emails);
    }

    void bcc(String email) {
        bcc.add(email);
    }

    void bcc(Collection<String> emails) {
        bcc.addAll(emails);
    }

    void text(String text) {
        texts.add(text);
    }

    void text(Collection<String> items) {
        texts.addAll(items);
    }

    void stream(Uri uri) {
        streams.add(uri);
    }

    void stream(Uri uri, String type) {
        streams.add(uri);
        // Streams of different types are sent under the common wildcard type.
        if (mimeType == null || mimeType.equals(type))
            mimeType = type;
        else
            mimeType = "*/*";
    }

    @NonNull
    Intent build() {
        // Two streams make it multiple; with no stream, two texts do too unless
        // ignoreSpecification is set; one stream plus three texts stays a single send.
        boolean multiple = streams.size() > 1 || (!ignoreSpecification && streams.isEmpty() && texts.size() > 1);
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        if (!streams.isEmpty()) {
            if (streams.size() == 1)
                intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            else
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            intent.setType(mimeType != null ? mimeType : "*/*");
            // Lets the receiving app read the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }

        if (!texts.isEmpty() && (streams.isEmpty() || ignoreSpecification)) {
            // Several texts become a list extra only when they made the Intent multiple;
            // otherwise, as with texts beside a stream, they are joined with newlines.
            if (multiple && streams.isEmpty())
                intent.putStringArrayListExtra(Intent.EXTRA_TEXT, texts);
            else
                intent.putExtra(Intent.EXTRA_TEXT, String.join("\n", texts));
        }
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!to.isEmpty())
            intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[0]));
        if (!cc.isEmpty())
            intent.putExtra(Intent.EXTRA_CC, cc.toArray(new String[0]));
        if (!bcc.isEmpty())
            intent.putExtra(Intent.EXTRA_BCC, bcc.toArray(new String[0]));
        return intent;
    }

    void share() {
        activity.startActivity(Intent.createChooser(build(), null));
    }

    void share(CharSequence title) {
        activity.startActivity(Intent.createChooser(build(), title));
    }
}
