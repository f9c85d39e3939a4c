/*
 * Binds the activity_milabx_connection layout, a RelativeLayout root with a no-connection panel, a
 * device list and two text views. The inflate overloads build the tree, attach it if asked, and
 * call bind. bind looks the four children up by ID in a fixed order and constructs the binding
 * only if all are present; otherwise it throws, naming the first missing ID.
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

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.R;

public final class ActivityMilabxConnectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layoutNoConnection;

  @NonNull
  public final MultiLevelListView listViewDevices;

  @NonNull
  public final TextView textViewGoToSettings;

  @NonNull
  public final TextView textViewNoConnection;

  private ActivityMilabxConnectionBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutNoConnection, @NonNull MultiLevelListView listViewDevices,
      @NonNull TextView textViewGoToSettings, @NonNull TextView textViewNoConnection) {
    this.rootView = rootView;
    this.layoutNoConnection = layoutNoConnection;
    this.listViewDevices = listViewDevices;
    this.textViewGoToSettings = textViewGoToSettings;
    this.textViewNoConnection = textViewNoConnection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's root rather than parent, which bind
    // then casts.
    View root = inflater.inflate(R.layout.activity_milabx_connection, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxConnectionBinding bind(@NonNull View rootView) {
    // id records the ID of the lookup in progress so the error path below can name it.
    int id;
    missingId: {
      id = R.id.layout_NoConnection;
      RelativeLayout layoutNoConnection = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoConnection == null) {
        break missingId;
      }

      // Example: if layout_NoConnection is found but listView_Devices is not, the block is left
      // here with id equal to R.id.listView_Devices, and the two text views are never searched.
      id = R.id.listView_Devices;
      MultiLevelListView listViewDevices = ViewBindings.findChildViewById(rootView, id);
      if (listViewDevices == null) {
        break missingId;
      }

      id = R.id.textView_GoToSettings;
      TextView textViewGoToSettings = ViewBindings.findChildViewById(rootView, id);
      if (textViewGoToSettings == null) {
        break missingId;
      }

      id = R.id.textView_NoConnection;
      TextView textViewNoConnection = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoConnection == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast needs a RelativeLayout root.
      return new ActivityMilabxConnectionBinding((RelativeLayout) rootView, layoutNoConnection,
          listViewDevices, textViewGoToSettings, textViewNoConnection);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
