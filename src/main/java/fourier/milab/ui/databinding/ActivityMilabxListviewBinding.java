/*
 * Binds the list-view layout. bind finds one child, the ListView, by id, and takes the root
 * itself, cast to RelativeLayout, as the second field. inflate builds the tree, optionally adds it
 * to a parent, and then calls bind.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxListviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView listView;

  /**
   * Holds the root view, not a child, so it is the same object getRoot() returns and changes made
   * through either reach the same view.
   */
  @NonNull
  public final RelativeLayout settingsFragment;

  private ActivityMilabxListviewBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView listView, @NonNull RelativeLayout settingsFragment) {
    this.rootView = rootView;
    this.listView = listView;
    this.settingsFragment = settingsFragment;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxListviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_milabx_listview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxListviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Only the ListView needs a lookup, so this block has a single break. On failure, id still
    // holds R.id.listView and the throw below names it.
    missingId: {
      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // No lookup for this field; the root is reused. Like the cast in the return, this throws
      // ClassCastException if the root is not a RelativeLayout.
      RelativeLayout settingsFragment = (RelativeLayout) rootView;

      return new ActivityMilabxListviewBinding((RelativeLayout) rootView, listView,
          settingsFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
