/*
 * Wraps a card-style list item whose CardView root holds an accessory ImageView and two TextViews
 * for details and title. The inflate overloads create the tree and delegate to bind. bind resolves
 * each child in turn and constructs the binding only after all three are found. Callers set
 * content through the fields and read the card through getRoot.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ListviewItemCustomLayoutBinding implements ViewBinding {
    /**
     * The card root returned by getRoot; every public field is a view nested inside it.
     */
    private final CardView rootView;

    public final ImageView accessoryImageView;

    public final TextView detailsLabel;

    public final TextView titleLabel;

    private ListviewItemCustomLayoutBinding(
            @NonNull CardView rootView,
            @NonNull ImageView accessoryImageView,
            @NonNull TextView detailsLabel,
            @NonNull TextView titleLabel) {
        this.rootView = rootView;
        this.accessoryImageView = accessoryImageView;
        this.detailsLabel = detailsLabel;
        this.titleLabel = titleLabel;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ListviewItemCustomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListviewItemCustomLayoutBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with the parent but attach false gives the root proper layout params while
        // leaving attachment to addView, which requires a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.listview_item_custom_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListviewItemCustomLayoutBinding bind(@NonNull View rootView) {
        int id;
        // Lookup order is accessoryImageView, detailsLabel, titleLabel. If detailsLabel is
        // missing, id holds R.id.detailsLabel at the break, and titleLabel is not examined.
        missingId: {
            id = R.id.accessoryImageView;
            ImageView accessoryImageView = ViewBindings.findChildViewById(rootView, id);
            if (accessoryImageView == null) {
                break missingId;
            }

            id = R.id.detailsLabel;
            TextView detailsLabel = ViewBindings.findChildViewById(rootView, id);
            if (detailsLabel == null) {
                break missingId;
            }

            id = R.id.titleLabel;
            TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
            if (titleLabel == null) {
                break missingId;
            }

            // detailsLabel and titleLabel are both TextViews, so only argument position keeps them
            // on the right fields. The cast throws ClassCastException for a non-CardView root.
            return new ListviewItemCustomLayoutBinding((CardView) rootView, accessoryImageView,
                    detailsLabel, titleLabel);
        }
        // Produces the resource name of the first missing id for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
