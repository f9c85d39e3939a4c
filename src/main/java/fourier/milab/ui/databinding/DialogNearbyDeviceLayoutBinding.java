/*
 * Binds the nearby-device dialog layout, a LinearLayout root with a single RecyclerView child. The
 * inflate overloads create the tree and pass it to bind. bind either returns a binding holding
 * that list view or throws when the devices_recycler_view ID is not found under the root.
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

public final class DialogNearbyDeviceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView devicesRecyclerView;

  private DialogNearbyDeviceLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView devicesRecyclerView) {
    this.rootView = rootView;
    this.devicesRecyclerView = devicesRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNearbyDeviceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNearbyDeviceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done only on request below; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.dialog_nearby_device_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNearbyDeviceLayoutBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, id can only hold devices_recycler_view when the break runs, so any
    // failure names that view.
    missingId: {
      id = R.id.devices_recycler_view;
      RecyclerView devicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (devicesRecyclerView == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogNearbyDeviceLayoutBinding((LinearLayout) rootView, devicesRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
