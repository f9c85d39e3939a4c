/*
 * Gives typed access to the sensors-setup layout: a LinearLayout and two RecyclerViews under a
 * LinearLayout root. inflate loads R.layout.fragment_builder_sensors_setup and hands the tree to
 * bind. bind resolves the three children by id before calling the private constructor, so no
 * instance ever exists with a null field. If a child is missing, bind throws a
 * NullPointerException that names its resource id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class FragmentBuilderSensorsSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout listViewLayout;

  /**
   * The two RecyclerViews are separate views bound from different ids. A RecyclerView shows
   * nothing until the caller gives it a layout manager and an adapter.
   */
  @NonNull
  public final RecyclerView workbookSelectedSensorsRecyclerView;

  @NonNull
  public final RecyclerView workbookSensorsRecyclerView;

  private FragmentBuilderSensorsSetupBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout listViewLayout,
      @NonNull RecyclerView workbookSelectedSensorsRecyclerView,
      @NonNull RecyclerView workbookSensorsRecyclerView) {
    this.rootView = rootView;
    this.listViewLayout = listViewLayout;
    this.workbookSelectedSensorsRecyclerView = workbookSelectedSensorsRecyclerView;
    this.workbookSensorsRecyclerView = workbookSensorsRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBuilderSensorsSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBuilderSensorsSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the new root rather than the parent; when
    // asked, attaching is done on the next lines, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_builder_sensors_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBuilderSensorsSetupBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Each result is assigned to a typed local. A view found under the right id but of another
      // class therefore fails here with ClassCastException rather than as null.
      id = R.id.listView_Layout;
      LinearLayout listViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (listViewLayout == null) {
        break missingId;
      }

      id = R.id.workbook_selected_sensors_recycler_view;
      RecyclerView workbookSelectedSensorsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (workbookSelectedSensorsRecyclerView == null) {
        break missingId;
      }

      id = R.id.workbook_sensors_recycler_view;
      RecyclerView workbookSensorsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (workbookSensorsRecyclerView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all children resolve, so a wrong root type
      // shows up only once every child is present.
      return new FragmentBuilderSensorsSetupBinding((LinearLayout) rootView, listViewLayout,
          workbookSelectedSensorsRecyclerView, workbookSensorsRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
