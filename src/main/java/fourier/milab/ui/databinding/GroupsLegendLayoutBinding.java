/*
 * Binds one legend row layout to typed fields: a LinearLayout root with a color indicator
 * TextView, a name Button and a visibility ImageButton. inflate creates a fresh row from the
 * layout and passes it to bind, and bind can also wrap a row inflated by other means. Each child
 * is looked up under the root in order, and a missing one ends the lookup with an exception naming
 * it.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class GroupsLegendLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button branchNameBtn;

  @NonNull
  public final ImageButton branchVisibilityBtn;

  @NonNull
  public final TextView colorIndicator;

  private GroupsLegendLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button branchNameBtn, @NonNull ImageButton branchVisibilityBtn,
      @NonNull TextView colorIndicator) {
    this.rootView = rootView;
    this.branchNameBtn = branchNameBtn;
    this.branchVisibilityBtn = branchVisibilityBtn;
    this.colorIndicator = colorIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupsLegendLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupsLegendLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but unattached keeps layout params from parent, and the addView
    // below needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.groups_legend_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupsLegendLayoutBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      id = R.id.branch_name_btn;
      Button branchNameBtn = ViewBindings.findChildViewById(rootView, id);
      if (branchNameBtn == null) {
        break missingId;
      }

      id = R.id.branch_visibility_btn;
      ImageButton branchVisibilityBtn = ViewBindings.findChildViewById(rootView, id);
      if (branchVisibilityBtn == null) {
        break missingId;
      }

      // This is the last lookup, so a missing color_indicator is reported only when both buttons
      // were found.
      id = R.id.color_indicator;
      TextView colorIndicator = ViewBindings.findChildViewById(rootView, id);
      if (colorIndicator == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout.
      return new GroupsLegendLayoutBinding((LinearLayout) rootView, branchNameBtn,
          branchVisibilityBtn, colorIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
