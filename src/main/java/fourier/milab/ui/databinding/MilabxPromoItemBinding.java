/*
 * Wraps the promo item layout, whose root is itself an ImageView with no bound children. Binding
 * therefore only checks and casts the root.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class MilabxPromoItemBinding implements ViewBinding {
    private final ImageView rootView;

    private MilabxPromoItemBinding(@NonNull ImageView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ImageView getRoot() {
        return rootView;
    }

    @NonNull
    public static MilabxPromoItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MilabxPromoItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.milabx_promo_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MilabxPromoItemBinding bind(@NonNull View rootView) {
        // The @NonNull annotation is not enforced at runtime, so a null root is rejected here with
        // the message "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any type other than ImageView makes this cast throw ClassCastException.
        return new MilabxPromoItemBinding((ImageView) rootView);
    }
}
