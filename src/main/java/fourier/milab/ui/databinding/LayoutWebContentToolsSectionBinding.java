/*
 * Wraps a tools-section card whose CardView root holds a CheckBox, an ImageView and a TextView,
 * exposing them as final fields. The inflate overloads build the view tree and pass it to bind.
 * bind, also usable on an existing root, finds all three children or throws, so a returned
 * instance never holds a null field.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class LayoutWebContentToolsSectionBinding implements ViewBinding {
    /**
     * getRoot hands this card out; the three public fields are views inside it.
     */
    private final CardView rootView;

    public final CheckBox checkbox;

    public final ImageView icon;

    public final TextView title;

    private LayoutWebContentToolsSectionBinding(
            @NonNull CardView rootView,
            @NonNull CheckBox checkbox,
            @NonNull ImageView icon,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.checkbox = checkbox;
        this.icon = icon;
        this.title = title;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutWebContentToolsSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWebContentToolsSectionBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Giving the inflater the parent but attach false applies the root's layout_ attributes
        // from the parent's params without adding the root. Attaching happens in the next step and
        // fails with NullPointerException if attachToParent is true while parent is null.
        View root = inflater.inflate(R.layout.layout_web_content_tools_section, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutWebContentToolsSectionBinding bind(@NonNull View rootView) {
        int id;
        // Views are looked up in the order checkbox, icon, title, and the first absent one ends
        // the search. For example, with checkbox present and icon absent, id is left at R.id.icon
        // and title is never searched.
        missingId: {
            id = R.id.checkbox;
            CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
            if (checkbox == null) {
                break missingId;
            }

            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root must be a CardView or this cast throws ClassCastException.
            return new LayoutWebContentToolsSectionBinding((CardView) rootView, checkbox, icon,
                    title);
        }
        // Turns the leftover id into its resource name so the exception names the absent view
        // rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
