/*
 * Binds the views of the dialog_fragment_device_inrange layout to final typed fields. The layout
 * is a ConstraintLayout root with a dismiss button, a message text and a setup button. Inflation
 * always goes through bind, which checks each child in declaration order and throws on the first
 * one missing. The field and ID names are the same as in the not-in-range binding, but this class
 * inflates its own layout resource.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogFragmentDeviceInrangeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button dialogNotInrangeDismissBtn;

  @NonNull
  public final TextView dialogNotInrangeMessageTxt;

  @NonNull
  public final Button dialogNotInrangeSetupBtnon;

  private DialogFragmentDeviceInrangeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button dialogNotInrangeDismissBtn, @NonNull TextView dialogNotInrangeMessageTxt,
      @NonNull Button dialogNotInrangeSetupBtnon) {
    this.rootView = rootView;
    this.dialogNotInrangeDismissBtn = dialogNotInrangeDismissBtn;
    this.dialogNotInrangeMessageTxt = dialogNotInrangeMessageTxt;
    this.dialogNotInrangeSetupBtnon = dialogNotInrangeSetupBtnon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentDeviceInrangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentDeviceInrangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; it is attached below, and only when
    // asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_device_inrange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentDeviceInrangeBinding bind(@NonNull View rootView) {
    int id;
    // Example: if dialog_not_inrange_message_txt is absent, id holds that ID when the break runs,
    // so the exception names it and the setup-button lookup is never tried.
    missingId: {
      id = R.id.dialog_not_inrange_dismiss_btn;
      Button dialogNotInrangeDismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogNotInrangeDismissBtn == null) {
        break missingId;
      }

      id = R.id.dialog_not_inrange_message_txt;
      TextView dialogNotInrangeMessageTxt = ViewBindings.findChildViewById(rootView, id);
      if (dialogNotInrangeMessageTxt == null) {
        break missingId;
      }

      id = R.id.dialog_not_inrange_setup_btnon;
      Button dialogNotInrangeSetupBtnon = ViewBindings.findChildViewById(rootView, id);
      if (dialogNotInrangeSetupBtnon == null) {
        break missingId;
      }

      // Reached only with all three views found; a root that is not a ConstraintLayout makes this
      // cast throw.
      return new DialogFragmentDeviceInrangeBinding((ConstraintLayout) rootView,
          dialogNotInrangeDismissBtn, dialogNotInrangeMessageTxt, dialogNotInrangeSetupBtnon);
    }
    // Converts the failing ID into its resource name so the NullPointerException identifies the
    // exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
