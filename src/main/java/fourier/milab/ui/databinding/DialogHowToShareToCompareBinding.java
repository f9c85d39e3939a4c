/*
 * Holds typed references to the views of the how-to-share-to-compare dialog. That dialog is a
 * LinearLayout root containing buttons_layout, two LinearLayout children named as buttons, and a
 * text view. The inflate overloads create the tree and always finish in bind, which looks each
 * child up among the root's descendants and builds the binding only if all four exist; otherwise
 * it throws with the missing resource name.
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

public final class DialogHowToShareToCompareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  /**
   * Typed as a LinearLayout rather than a Button, so callers get the container, not a button
   * widget.
   */
  @NonNull
  public final LinearLayout deviceAppBtn;

  @NonNull
  public final TextView nearbyBtnTxt;

  @NonNull
  public final LinearLayout nearbyDevicesBtn;

  private DialogHowToShareToCompareBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull LinearLayout deviceAppBtn,
      @NonNull TextView nearbyBtnTxt, @NonNull LinearLayout nearbyDevicesBtn) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.deviceAppBtn = deviceAppBtn;
    this.nearbyBtnTxt = nearbyBtnTxt;
    this.nearbyDevicesBtn = nearbyDevicesBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHowToShareToCompareBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHowToShareToCompareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if non-null, contributes layout parameters; it is attached below only on request,
    // which then requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_how_to_share_to_compare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHowToShareToCompareBinding bind(@NonNull View rootView) {
    int id;
    // Because id is reassigned before every search, a break always leaves it pointing at the view
    // that was not found, e.g. nearby_btn_txt if that text view is absent.
    missingId: {
      id = R.id.buttons_layout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.device_app_btn;
      LinearLayout deviceAppBtn = ViewBindings.findChildViewById(rootView, id);
      if (deviceAppBtn == null) {
        break missingId;
      }

      id = R.id.nearby_btn_txt;
      TextView nearbyBtnTxt = ViewBindings.findChildViewById(rootView, id);
      if (nearbyBtnTxt == null) {
        break missingId;
      }

      id = R.id.nearby_devices_btn;
      LinearLayout nearbyDevicesBtn = ViewBindings.findChildViewById(rootView, id);
      if (nearbyDevicesBtn == null) {
        break missingId;
      }

      // Reached only when all four children exist; the root itself must be a LinearLayout for the
      // cast to succeed.
      return new DialogHowToShareToCompareBinding((LinearLayout) rootView, buttonsLayout,
          deviceAppBtn, nearbyBtnTxt, nearbyDevicesBtn);
    }
    // The resource name of the failing ID becomes part of the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
