/*
 * Binds the activity_milabx_common_multilevel_list_activity layout, a RelativeLayout root with one
 * MultiLevelListView child exposed as listViewCommon. inflate builds the tree, attaches it to
 * parent if asked, and passes it to bind, which looks up the list and builds the binding.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.R;

public final class ActivityMilabxCommonMultilevelListActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MultiLevelListView listViewCommon;

  private ActivityMilabxCommonMultilevelListActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull MultiLevelListView listViewCommon) {
    this.rootView = rootView;
    this.listViewCommon = listViewCommon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxCommonMultilevelListActivityBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxCommonMultilevelListActivityBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root; attaching happens below only when
    // requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_milabx_common_multilevel_list_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxCommonMultilevelListActivityBinding bind(@NonNull View rootView) {
    // With a single required view no labeled block is needed: the one lookup either succeeds or
    // throws at once with its resource name.
    int id = R.id.listView_Common;
    MultiLevelListView listViewCommon = ViewBindings.findChildViewById(rootView, id);
    if (listViewCommon == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires a RelativeLayout root and runs only after the list was found.
    return new ActivityMilabxCommonMultilevelListActivityBinding((RelativeLayout) rootView, listViewCommon);
  }
}
