/*
 * Stage contract that adds a multi-item text call to the single-text one, each returning stage T.
 */
package fourier.milabx.data.sharing;

import androidx.annotation.NonNull;

import java.util.Collection;

interface AcceptsExtraText <T extends AcceptsExtraText<T>> extends AcceptsSingleExtraText<T> {

    @NonNull
    public abstract T text(@NonNull Collection<String> text);

}
