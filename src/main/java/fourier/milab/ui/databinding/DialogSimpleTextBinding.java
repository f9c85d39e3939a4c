/*
 * Binds the dialog_simple_text layout, handing out its RelativeLayout root plus a Button, a
 * LinearLayout and a TextView. Callers either inflate a fresh copy or pass an existing root to
 * bind, and both paths end in bind. It checks the three views in a fixed order and fails with the
 * id of the first absent one, so every instance it returns has all fields set.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogSimpleTextBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button1;

  @NonNull
  public final LinearLayout lytLogin;

  @NonNull
  public final TextView tvDialogText;

  /**
   * Private, so bind is the only way to obtain an instance and the null checks cannot be skipped.
   */
  private DialogSimpleTextBinding(@NonNull RelativeLayout rootView, @NonNull Button button1,
      @NonNull LinearLayout lytLogin, @NonNull TextView tvDialogText) {
    this.rootView = rootView;
    this.button1 = button1;
    this.lytLogin = lytLogin;
    this.tvDialogText = tvDialogText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSimpleTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a detached view: it supplies no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSimpleTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach so it returns this layout's root and not the parent. The
    // manual addView after it then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_simple_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSimpleTextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The checks run button1, then lytLogin, then tv_dialog_text. If lytLogin and tv_dialog_text
    // are both missing, only lytLogin is named, because the block is left at the first gap.
    missingId: {
      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.lytLogin;
      LinearLayout lytLogin = ViewBindings.findChildViewById(rootView, id);
      if (lytLogin == null) {
        break missingId;
      }

      id = R.id.tv_dialog_text;
      TextView tvDialogText = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogText == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout makes this cast throw ClassCastException rather than
      // the missing-view error below.
      return new DialogSimpleTextBinding((RelativeLayout) rootView, button1, lytLogin,
          tvDialogText);
    }
    // Reached only by a break, with id still holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
