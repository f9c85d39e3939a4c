/*
 * Text stage of the share builder. Text calls add to the shared ShareIntentBuilder and return this
 * same stage, so more text can be added. build and share delegate straight to the shared builder.
 */
package fourier.milabx.data.sharing;

import android.content.Intent;
import androidx.annotation.NonNull;

import java.util.Collection;

public class TextBuilder extends OptionalExtraBuilder<TextBuilder>
        implements AcceptsExtraText<TextBuilder>, Buildable {

    TextBuilder(ShareIntentBuilder shareIntentBuilder) {
        super(shareIntentBuilder);
    }

    @Override
    @NonNull
    public TextBuilder text(@NonNull String text) {
        this.builder.text(text);
        return this;
    }

    @Override
    @NonNull
    public TextBuilder text(@NonNull Collection<String> items) {
        this.builder.text(items);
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
    protected TextBuilder getSelf() {
        return this;
    }
}
