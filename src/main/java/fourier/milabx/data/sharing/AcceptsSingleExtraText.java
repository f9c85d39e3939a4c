/*
 * Stage contract for setting one text value and returning stage T.
 */
package fourier.milabx.data.sharing;

import androidx.annotation.NonNull;

interface AcceptsSingleExtraText<T> {
    @NonNull
    public abstract T text(@NonNull String text);
}
