/*
 * Wraps the delete-account dialog layout so callers reach its views through typed final fields
 * instead of lookups. The root is a RelativeLayout holding two buttons, a password field, a
 * message text and a nested top bar. Both inflate overloads build the view tree and pass it to
 * bind. bind resolves every required child in a fixed order and either returns a complete binding
 * or throws, and the private constructor is called only from bind.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogDeleteAccountBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final EditText passwordET;

  @NonNull
  public final TextView textViewMessage;

  /**
   * Nested binding for the included top bar, made by passing that child view to
   * AlertTopBarLayoutBinding.bind, so its own children are resolved in the same call.
   */
  @NonNull
  public final AlertTopBarLayoutBinding topBar;

  private DialogDeleteAccountBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonDelete, @NonNull EditText passwordET,
      @NonNull TextView textViewMessage, @NonNull AlertTopBarLayoutBinding topBar) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDelete = buttonDelete;
    this.passwordET = passwordET;
    this.textViewMessage = textViewMessage;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so that parent only supplies layout parameters; attaching
    // is done separately below, so passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_delete_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteAccountBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the view that
    // was not found; for example, a missing password_ET makes the exception report that resource
    // name, and the later lookups are skipped.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_delete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.password_ET;
      EditText passwordET = ViewBindings.findChildViewById(rootView, id);
      if (passwordET == null) {
        break missingId;
      }

      id = R.id.textView_message;
      TextView textViewMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewMessage == null) {
        break missingId;
      }

      id = R.id.top_bar;
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      // Runs only after the top bar view is found, so the nested bind always receives a non-null
      // view.
      AlertTopBarLayoutBinding binding_topBar = AlertTopBarLayoutBinding.bind(topBar);

      // Reached only when all five lookups succeeded; the root must be a RelativeLayout or this
      // cast throws ClassCastException.
      return new DialogDeleteAccountBinding((RelativeLayout) rootView, buttonCancel, buttonDelete,
          passwordET, textViewMessage, binding_topBar);
    }
    // getResourceName turns the numeric ID left in id into its full resource name for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
