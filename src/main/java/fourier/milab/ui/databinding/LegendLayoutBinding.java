/*
 * Wraps the legend layout: a LinearLayout root with two TextViews for a branch name and a port
 * indicator. Instances come only from bind, either directly or through the inflate overloads. bind
 * checks both children before construction, so the public fields are never null.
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

public final class LegendLayoutBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView branchName;

    public final TextView portIndicator;

    private LegendLayoutBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView branchName,
            @NonNull TextView portIndicator) {
        this.rootView = rootView;
        this.branchName = branchName;
        this.portIndicator = portIndicator;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LegendLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater cannot turn the root's layout_ attributes into layout
        // params. The caller has to supply params when it adds the root somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LegendLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach stays false here because the following addView handles attaching, which needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.legend_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LegendLayoutBinding bind(@NonNull View rootView) {
        int id;
        // branch_name is checked before port_indicator. If both are absent, the exception names
        // branch_name, because the break happens at the first failed lookup.
        missingId: {
            id = R.id.branch_name;
            TextView branchName = ViewBindings.findChildViewById(rootView, id);
            if (branchName == null) {
                break missingId;
            }

            id = R.id.port_indicator;
            TextView portIndicator = ViewBindings.findChildViewById(rootView, id);
            if (portIndicator == null) {
                break missingId;
            }

            // The cast expects a LinearLayout root and throws ClassCastException for any other
            // type.
            return new LegendLayoutBinding((LinearLayout) rootView, branchName, portIndicator);
        }
        // Converts the missing id into a readable resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
