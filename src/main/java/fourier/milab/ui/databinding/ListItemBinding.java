/*
 * Wraps the list_item layout, a RelativeLayout root with one TextView, so adapters and screens can
 * use a typed field. inflate produces the root and passes it to bind. bind confirms the TextView
 * exists before building the binding.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ListItemBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView listItem;

    private ListItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView listItem) {
        this.rootView = rootView;
        this.listItem = listItem;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // The single-argument form inflates detached, with no parent to supply layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is left to addView below, which needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemBinding bind(@NonNull View rootView) {
        int id;
        // Only one child is required, so any failure here reports R.id.list_item.
        missingId: {
            id = R.id.list_item;
            TextView listItem = ViewBindings.findChildViewById(rootView, id);
            if (listItem == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a RelativeLayout.
            return new ListItemBinding((RelativeLayout) rootView, listItem);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
