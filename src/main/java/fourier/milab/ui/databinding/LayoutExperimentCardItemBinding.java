/*
 * Binds the layout_experiment_card_item layout, a CardView root holding a TextView and a
 * NiceSpinner, into a small immutable holder. inflate creates the tree and defers to bind, which
 * requires both children and otherwise throws with the missing ID's name.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class LayoutExperimentCardItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final NiceSpinner spinnerMenu;

  private LayoutExperimentCardItemBinding(@NonNull CardView rootView, @NonNull TextView content,
      @NonNull NiceSpinner spinnerMenu) {
    this.rootView = rootView;
    this.content = content;
    this.spinnerMenu = spinnerMenu;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutExperimentCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutExperimentCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; the parent only supplies layout parameters,
    // and a true flag needs a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.layout_experiment_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutExperimentCardItemBinding bind(@NonNull View rootView) {
    int id;
    // content is searched first, so when both children are absent the error names content, not
    // spinner_Menu.
    missingId: {
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.spinner_Menu;
      NiceSpinner spinnerMenu = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMenu == null) {
        break missingId;
      }

      // The CardView cast applies to the root itself, which is never looked up by ID.
      return new LayoutExperimentCardItemBinding((CardView) rootView, content, spinnerMenu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
