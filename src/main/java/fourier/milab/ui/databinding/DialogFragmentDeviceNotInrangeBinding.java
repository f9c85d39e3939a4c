/*
 * Maps the dialog_fragment_device_not_inrange layout onto typed fields. That layout is a
 * ConstraintLayout root with a dismiss button, a message text and a setup button. The child IDs
 * and field names are the same as those of the in-range binding, so code using the fields can
 * treat either dialog alike, while each class inflates a different layout file. bind is the only
 * entry to the private constructor and rejects any layout lacking one of the three children.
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

public final class DialogFragmentDeviceNotInrangeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button dialogNotInrangeDismissBtn;

  @NonNull
  public final TextView dialogNotInrangeMessageTxt;

  @NonNull
  public final Button dialogNotInrangeSetupBtnon;

  private DialogFragmentDeviceNotInrangeBinding(@NonNull ConstraintLayout rootView,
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
  public static DialogFragmentDeviceNotInrangeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the inflated root gets no container layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentDeviceNotInrangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred to the next step, so parent only provides layout parameters;
    // attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.dialog_fragment_device_not_inrange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentDeviceNotInrangeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run dismiss button, message text, then setup button; the first null breaks out with
    // id still set to that view's ID, and later views are not searched.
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

      // Runs only after every lookup returned a view; the cast needs a ConstraintLayout root.
      return new DialogFragmentDeviceNotInrangeBinding((ConstraintLayout) rootView,
          dialogNotInrangeDismissBtn, dialogNotInrangeMessageTxt, dialogNotInrangeSetupBtnon);
    }
    // Looks up the resource name of the ID stored in id, for example
    // dialog_not_inrange_setup_btnon when only that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
