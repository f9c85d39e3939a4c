/*
 * Provides typed access to a custom input dialog layout. Its LinearLayout root holds cancel and
 * create buttons, an icon, an editable text field and a label. A caller either inflates the layout
 * or passes an already inflated view to bind. bind finds the five children in declaration order
 * and returns a binding only when every one is present, so each public field is non-null. A
 * missing child produces a NullPointerException naming its resource, raised before any binding
 * exists.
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

public final class DialogInputCustomViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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

  private DialogInputCustomViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button inputCancelB, @NonNull Button inputCreateB, @NonNull ImageView inputIcon,
      @NonNull EditText inputInputText, @NonNull TextView inputLabel) {
    this.rootView = rootView;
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
  public static DialogInputCustomViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must place the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputCustomViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled separately after inflation; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.dialog_input_custom_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputCustomViewBinding bind(@NonNull View rootView) {
    int id;
    // Example: with input_icon missing, the two button lookups succeed, id is set to input_icon,
    // the search returns null, and the break skips the remaining lookups and the constructor.
    missingId: {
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

      // Executed only if all five views were found; a root that is not a LinearLayout makes the
      // cast throw.
      return new DialogInputCustomViewBinding((LinearLayout) rootView, inputCancelB, inputCreateB,
          inputIcon, inputInputText, inputLabel);
    }
    // Resolves the ID left in id to its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
