/*
 * Binds the group-name dialog layout to typed fields: a RelativeLayout root with a label, a text
 * input, create and cancel buttons and a LinearLayout indicator. inflate builds the tree and hands
 * its root to bind. bind looks up the five children in a fixed order and returns a holder only if
 * all are present. At the first absent child it throws with that child's resource name, so later
 * children are not looked up. The holder attaches no listeners and reads no text.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class GroupNameDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout exportIndicator;

  @NonNull
  public final Button inputCancelB;

  @NonNull
  public final Button inputCreateB;

  @NonNull
  public final EditText inputInputText;

  @NonNull
  public final TextView inputLabel;

  private GroupNameDialogLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout exportIndicator, @NonNull Button inputCancelB,
      @NonNull Button inputCreateB, @NonNull EditText inputInputText,
      @NonNull TextView inputLabel) {
    this.rootView = rootView;
    this.exportIndicator = exportIndicator;
    this.inputCancelB = inputCancelB;
    this.inputCreateB = inputCreateB;
    this.inputInputText = inputInputText;
    this.inputLabel = inputLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupNameDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupNameDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params, and attaching happens in the branch below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.group_name_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupNameDialogLayoutBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      // export_indicator is checked first, so if it and input_label are both absent the exception
      // names export_indicator.
      id = R.id.export_indicator;
      LinearLayout exportIndicator = ViewBindings.findChildViewById(rootView, id);
      if (exportIndicator == null) {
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

      // The root is cast to RelativeLayout, matching the type that getRoot returns.
      return new GroupNameDialogLayoutBinding((RelativeLayout) rootView, exportIndicator,
          inputCancelB, inputCreateB, inputInputText, inputLabel);
    }
    // getResourceName yields the package:type/entry form, so the message names both the package
    // and the entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
