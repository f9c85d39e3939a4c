/*
 * Wraps a common list row: a LinearLayout root holding a NiceSpinner and a title TextView, exposed
 * as public final fields. Rows are created through inflate, which hands the new root to bind, or
 * by calling bind on an existing root. bind looks up both children and throws, naming the absent
 * one, if either cannot be found.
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

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class ListviewCommonItemBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final NiceSpinner spinnerCommon;

    public final TextView titleCommon;

    private ListviewCommonItemBinding(
            @NonNull LinearLayout rootView,
            @NonNull NiceSpinner spinnerCommon,
            @NonNull TextView titleCommon) {
        this.rootView = rootView;
        this.spinnerCommon = spinnerCommon;
        this.titleCommon = titleCommon;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListviewCommonItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListviewCommonItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent supplies layout params while attach stays false. addView below then attaches
        // the root, so a null parent with attachToParent true throws NullPointerException.
        View root = inflater.inflate(R.layout.listview_common_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListviewCommonItemBinding bind(@NonNull View rootView) {
        int id;
        // spinner_Common is looked up before title_Common. If the spinner is missing, the title is
        // never searched and the error names spinner_Common.
        missingId: {
            id = R.id.spinner_Common;
            NiceSpinner spinnerCommon = ViewBindings.findChildViewById(rootView, id);
            if (spinnerCommon == null) {
                break missingId;
            }

            id = R.id.title_Common;
            TextView titleCommon = ViewBindings.findChildViewById(rootView, id);
            if (titleCommon == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root and throws ClassCastException otherwise.
            return new ListviewCommonItemBinding((LinearLayout) rootView, spinnerCommon,
                    titleCommon);
        }
        // Resolves the failing id to its resource name, so the exception shows which child is
        // absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
