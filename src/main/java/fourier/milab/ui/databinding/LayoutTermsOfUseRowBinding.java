/*
 * Wraps the terms-of-use row layout, a LinearLayout root with two TextViews, so callers get typed
 * fields instead of repeated lookups. Either inflate overload creates the root and passes it to
 * bind, or a caller passes an already inflated root to bind directly. Both routes require every
 * child to be present before an instance exists.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class LayoutTermsOfUseRowBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView details;

    public final TextView title;

    private LayoutTermsOfUseRowBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView details,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.details = details;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutTermsOfUseRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutTermsOfUseRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent while keeping attach false lets the parent build layout params for the
        // root without adding it. The addView below attaches it, so parent must be non-null
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.layout_terms_of_use_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutTermsOfUseRowBinding bind(@NonNull View rootView) {
        int id;
        // Each id is stored before its lookup, so a break leaves id naming the first missing view.
        // If details is found but title is not, id equals R.id.title when control leaves the
        // block.
        missingId: {
            id = R.id.details;
            TextView details = ViewBindings.findChildViewById(rootView, id);
            if (details == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout root is not a LinearLayout.
            return new LayoutTermsOfUseRowBinding((LinearLayout) rootView, details, title);
        }
        // getResourceName returns the package:type/entry form, so the message ends with something
        // like ":id/title".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
