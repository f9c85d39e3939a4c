/*
 * Wraps a meter swipe-menu cell: a ConstraintLayout root with ten children. Four ImageViews
 * (analog, bar, digital, square) each come with a matching LinearLayout, plus a secondary-view
 * LinearLayout and a title TextView. The inflate overloads build the tree and pass it to bind.
 * bind looks up all ten children by id and constructs the binding only when every one exists, so
 * callers can use any field without null checks.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class MeterSwipeMenuCellBinding implements ViewBinding {
    /**
     * The cell's ConstraintLayout, returned by getRoot; all ten public fields are descendants of
     * it.
     */
    private final ConstraintLayout rootView;

    /**
     * The four icons each have a layout field of the same prefix (analogIcon with
     * analogIconLayout, and so on). The pairing rests on names alone.
     */
    public final ImageView analogIcon;

    public final LinearLayout analogIconLayout;

    public final ImageView barIcon;

    public final LinearLayout barIconLayout;

    public final ImageView digitalIcon;

    public final LinearLayout digitalIconLayout;

    public final LinearLayout meterSecondaryViewLayout;

    public final TextView meterSwipeMenuTitle;

    public final ImageView squareIcon;

    public final LinearLayout squareIconLayout;

    /**
     * Private, so bind is the only way to build an instance, and bind passes only views it has
     * already checked for null.
     */
    private MeterSwipeMenuCellBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageView analogIcon,
            @NonNull LinearLayout analogIconLayout,
            @NonNull ImageView barIcon,
            @NonNull LinearLayout barIconLayout,
            @NonNull ImageView digitalIcon,
            @NonNull LinearLayout digitalIconLayout,
            @NonNull LinearLayout meterSecondaryViewLayout,
            @NonNull TextView meterSwipeMenuTitle,
            @NonNull ImageView squareIcon,
            @NonNull LinearLayout squareIconLayout) {
        this.rootView = rootView;
        this.analogIcon = analogIcon;
        this.analogIconLayout = analogIconLayout;
        this.barIcon = barIcon;
        this.barIconLayout = barIconLayout;
        this.digitalIcon = digitalIcon;
        this.digitalIconLayout = digitalIconLayout;
        this.meterSecondaryViewLayout = meterSecondaryViewLayout;
        this.meterSwipeMenuTitle = meterSwipeMenuTitle;
        this.squareIcon = squareIcon;
        this.squareIconLayout = squareIconLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MeterSwipeMenuCellBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout_ attributes produce no layout params until
        // the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MeterSwipeMenuCellBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is false so the addView below decides attachment; that call needs a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.meter_swipe_menu_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MeterSwipeMenuCellBinding bind(@NonNull View rootView) {
        int id;
        // The ten lookups run in id-name order and stop at the first null. For example, if
        // analog_icon and analog_icon_layout resolve but bar_icon does not, id is R.id.bar_icon at
        // the break, the remaining seven ids are never searched, and the exception names bar_icon.
        missingId: {
            id = R.id.analog_icon;
            ImageView analogIcon = ViewBindings.findChildViewById(rootView, id);
            if (analogIcon == null) {
                break missingId;
            }

            id = R.id.analog_icon_layout;
            LinearLayout analogIconLayout = ViewBindings.findChildViewById(rootView, id);
            if (analogIconLayout == null) {
                break missingId;
            }

            id = R.id.bar_icon;
            ImageView barIcon = ViewBindings.findChildViewById(rootView, id);
            if (barIcon == null) {
                break missingId;
            }

            id = R.id.bar_icon_layout;
            LinearLayout barIconLayout = ViewBindings.findChildViewById(rootView, id);
            if (barIconLayout == null) {
                break missingId;
            }

            id = R.id.digital_icon;
            ImageView digitalIcon = ViewBindings.findChildViewById(rootView, id);
            if (digitalIcon == null) {
                break missingId;
            }

            id = R.id.digital_icon_layout;
            LinearLayout digitalIconLayout = ViewBindings.findChildViewById(rootView, id);
            if (digitalIconLayout == null) {
                break missingId;
            }

            id = R.id.meter_secondary_view_layout;
            LinearLayout meterSecondaryViewLayout = ViewBindings.findChildViewById(rootView, id);
            if (meterSecondaryViewLayout == null) {
                break missingId;
            }

            id = R.id.meter_swipe_menu_title;
            TextView meterSwipeMenuTitle = ViewBindings.findChildViewById(rootView, id);
            if (meterSwipeMenuTitle == null) {
                break missingId;
            }

            id = R.id.square_icon;
            ImageView squareIcon = ViewBindings.findChildViewById(rootView, id);
            if (squareIcon == null) {
                break missingId;
            }

            id = R.id.square_icon_layout;
            LinearLayout squareIconLayout = ViewBindings.findChildViewById(rootView, id);
            if (squareIconLayout == null) {
                break missingId;
            }

            // Arguments go by position, and several share a type: four ImageViews and five
            // LinearLayouts. Reordering them would still compile but put views on the wrong
            // fields. The cast throws ClassCastException for a non-ConstraintLayout root.
            return new MeterSwipeMenuCellBinding((ConstraintLayout) rootView, analogIcon,
                    analogIconLayout, barIcon, barIconLayout, digitalIcon, digitalIconLayout,
                    meterSecondaryViewLayout, meterSwipeMenuTitle, squareIcon, squareIconLayout);
        }
        // Looks up the name of the id left by the break so the error identifies the absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
