/*
 * Binds a titled variant of the input dialog. Its LinearLayout root holds the same cancel and
 * create buttons, icon, text field and label IDs as the custom input view, plus a dialogTitle text
 * view, and this class inflates its own layout resource. The inflate overloads always end in bind.
 * bind looks up the title first and then the shared children, and only a layout containing all six
 * yields a binding. If any view is absent, bind throws with that view's resource name, and the
 * private constructor is never reached.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogInputCustomWithTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Present only in this variant; the remaining fields share IDs with the untitled input dialog
   * binding.
   */
  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final Button inputCancelB;

  @NonNull
  public final Button inputCreateB;

  @NonNull
  public final ImageView inputIcon;

  @NonNull
  public final EditText inputInputText;

  @NonNull
  public final TextView inputLabel;

  private DialogInputCustomWithTitleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dialogTitle, @NonNull Button inputCancelB, @NonNull Button inputCreateB,
      @NonNull ImageView inputIcon, @NonNull EditText inputInputText, @NonNull TextView inputLabel) {
    this.rootView = rootView;
    this.dialogTitle = dialogTitle;
    this.inputCancelB = inputCancelB;
    this.inputCreateB = inputCreateB;
    this.inputIcon = inputIcon;
    this.inputInputText = inputInputText;
    this.inputLabel = inputLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputCustomWithTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root has no container layout parameters until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputCustomWithTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the root is added below only when attachToParent is
    // true, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_input_custom_with_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputCustomWithTitleBinding bind(@NonNull View rootView) {
    int id;
    // The title is checked first, so a layout lacking dialog_title fails here even if every other
    // child exists, and the message names dialog_title.
    missingId: {
      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.input_cancel_b;
      Button inputCancelB = ViewBindings.findChildViewById(rootView, id);
      if (inputCancelB == null) {
        break missingId;
      }

      id = R.id.input_create_b;
      Button inputCreateB = ViewBindings.findChildViewById(rootView, id);
      if (inputCreateB == null) {
        break missingId;
      }

      id = R.id.input_icon;
      ImageView inputIcon = ViewBindings.findChildViewById(rootView, id);
      if (inputIcon == null) {
        break missingId;
      }

      id = R.id.input_inputText;
      EditText inputInputText = ViewBindings.findChildViewById(rootView, id);
      if (inputInputText == null) {
        break missingId;
      }

      id = R.id.input_label;
      TextView inputLabel = ViewBindings.findChildViewById(rootView, id);
      if (inputLabel == null) {
        break missingId;
      }

      // Reached only when all six views were found; the cast requires a LinearLayout root.
      return new DialogInputCustomWithTitleBinding((LinearLayout) rootView, dialogTitle,
          inputCancelB, inputCreateB, inputIcon, inputInputText, inputLabel);
    }
    // Names the missing view by the resource name of the last ID tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
