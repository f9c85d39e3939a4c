/*
 * Gives typed access to the views of the done-share-to-compare dialog: a LinearLayout root with a
 * close button and two text views. The inflate overloads build the tree and route it into bind,
 * which is the only caller of the private constructor. bind resolves the three children in
 * declaration order and fails fast with the missing view's resource name, so a returned binding
 * never holds a null field.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogDoneShareToCompareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeBtn;

  @NonNull
  public final TextView doneShareToCompareTextview;

  @NonNull
  public final TextView statusTv;

  private DialogDoneShareToCompareBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeBtn, @NonNull TextView doneShareToCompareTextview,
      @NonNull TextView statusTv) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.doneShareToCompareTextview = doneShareToCompareTextview;
    this.statusTv = statusTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDoneShareToCompareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root gets no layout parameters from a container and is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDoneShareToCompareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, supplies layout parameters only, and attaching happens in the next step;
    // passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_done_share_to_compare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDoneShareToCompareBinding bind(@NonNull View rootView) {
    int id;
    // This labeled block lets any failed lookup jump past the constructor call to the error path,
    // with id still holding the last ID tried.
    missingId: {
      id = R.id.close_btn;
      Button closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.done_share_to_compare_textview;
      TextView doneShareToCompareTextview = ViewBindings.findChildViewById(rootView, id);
      if (doneShareToCompareTextview == null) {
        break missingId;
      }

      id = R.id.status_tv;
      TextView statusTv = ViewBindings.findChildViewById(rootView, id);
      if (statusTv == null) {
        break missingId;
      }

      // Reached only when all three lookups found views; the root must be a LinearLayout or the
      // cast throws.
      return new DialogDoneShareToCompareBinding((LinearLayout) rootView, closeBtn,
          doneShareToCompareTextview, statusTv);
    }
    // If status_tv is the absent view, id still holds its ID here, so the message names status_tv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
