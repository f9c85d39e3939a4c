/*
 * Binds the nearby_devices_dialog_layput layout, a RelativeLayout holding a device list, a
 * progress row with a title, and an included section bound through GroupNameDialogLayoutBinding.
 * inflate builds the tree and hands its root to bind. bind checks each child in field order and
 * stops at the first one missing, throwing NullPointerException with that view's resource name.
 * Every field is required, so a returned binding never holds null.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class NearbyDevicesDialogLayputBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView devicesRecyclerView;

  /**
   * Holds the binding for the included layout, not the view itself, so its children are reached
   * through that object.
   */
  @NonNull
  public final GroupNameDialogLayoutBinding enableBleLayout;

  @NonNull
  public final LinearLayout nearbyDevicesLayout;

  @NonNull
  public final TextView progressBarTitle;

  @NonNull
  public final LinearLayout sendProgressBar;

  private NearbyDevicesDialogLayputBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView devicesRecyclerView,
      @NonNull GroupNameDialogLayoutBinding enableBleLayout,
      @NonNull LinearLayout nearbyDevicesLayout, @NonNull TextView progressBarTitle,
      @NonNull LinearLayout sendProgressBar) {
    this.rootView = rootView;
    this.devicesRecyclerView = devicesRecyclerView;
    this.enableBleLayout = enableBleLayout;
    this.nearbyDevicesLayout = nearbyDevicesLayout;
    this.progressBarTitle = progressBarTitle;
    this.sendProgressBar = sendProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NearbyDevicesDialogLayputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NearbyDevicesDialogLayputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. Attaching is left to the addView call
    // so it happens only when asked, and attachToParent true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.nearby_devices_dialog_layput, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NearbyDevicesDialogLayputBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.devices_recycler_view;
      RecyclerView devicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (devicesRecyclerView == null) {
        break missingId;
      }

      id = R.id.enable_ble_layout;
      View enableBleLayout = ViewBindings.findChildViewById(rootView, id);
      // The included view must be present before its own binding is built. Checking first keeps a
      // missing enable_ble_layout reported under its own ID.
      if (enableBleLayout == null) {
        break missingId;
      }
      // Bound only after the null check above, so it is never handed a null view.
      GroupNameDialogLayoutBinding binding_enableBleLayout = GroupNameDialogLayoutBinding.bind(enableBleLayout);

      id = R.id.nearby_devices_layout;
      LinearLayout nearbyDevicesLayout = ViewBindings.findChildViewById(rootView, id);
      if (nearbyDevicesLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar_title;
      TextView progressBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressBarTitle == null) {
        break missingId;
      }

      id = R.id.send_progress_bar;
      LinearLayout sendProgressBar = ViewBindings.findChildViewById(rootView, id);
      // sendProgressBar is checked last, so every earlier view must already exist for a failure
      // here to name send_progress_bar.
      if (sendProgressBar == null) {
        break missingId;
      }

      return new NearbyDevicesDialogLayputBinding((RelativeLayout) rootView, devicesRecyclerView,
          binding_enableBleLayout, nearbyDevicesLayout, progressBarTitle, sendProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
