/*
 * Final stage contract: build the Intent, or share it, optionally with a title.
 */
package fourier.milabx.data.sharing;

import android.content.Intent;
import androidx.annotation.NonNull;

interface Buildable {

    @NonNull
    public abstract Intent build();

    public abstract void share();

    public abstract void share(@NonNull CharSequence title);
}
