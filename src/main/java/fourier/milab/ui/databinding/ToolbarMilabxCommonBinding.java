/*
 * Binds the toolbar_milabx_common layout, whose root is a Toolbar, to a ProgressBar, a TextView
 * and the toolbar itself. bind finds progressBar_Value and then textView_Value, throwing
 * NullPointerException that names the first absent id. toolbarCommon is the root cast, not a
 * lookup.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ToolbarMilabxCommonBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ProgressBar progressBarValue;

  @NonNull
  public final TextView textViewValue;

  /**
   * Same object that getRoot returns.
   */
  @NonNull
  public final Toolbar toolbarCommon;

  private ToolbarMilabxCommonBinding(@NonNull Toolbar rootView,
      @NonNull ProgressBar progressBarValue, @NonNull TextView textViewValue,
      @NonNull Toolbar toolbarCommon) {
    this.rootView = rootView;
    this.progressBarValue = progressBarValue;
    this.textViewValue = textViewValue;
    this.toolbarCommon = toolbarCommon;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarMilabxCommonBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent layout params, the same as passing null and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarMilabxCommonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; addView below does the attaching and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.toolbar_milabx_common, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarMilabxCommonBinding bind(@NonNull View rootView) {

    int id;
    // If progressBar_Value is present but textView_Value is not, the second check breaks with id
    // equal to R.id.textView_Value. getResourceName then turns that into a
    // package:id/textView_Value string for the message.
    missingId: {
      id = R.id.progressBar_Value;
      ProgressBar progressBarValue = ViewBindings.findChildViewById(rootView, id);
      if (progressBarValue == null) {
        break missingId;
      }

      id = R.id.textView_Value;
      TextView textViewValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewValue == null) {
        break missingId;
      }

      Toolbar toolbarCommon = (Toolbar) rootView;

      return new ToolbarMilabxCommonBinding((Toolbar) rootView, progressBarValue, textViewValue,
          toolbarCommon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
