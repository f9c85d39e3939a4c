/*
 * Binds the terms-of-use layout, whose root is a ConstraintLayout holding one ListView; inflate
 * creates the tree and bind checks that the list is present before wrapping both views in an
 * immutable holder.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxTermsOfUseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listViewTermsOfUse;

  private ActivityMilabxTermsOfUseBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView listViewTermsOfUse) {
    this.rootView = rootView;
    this.listViewTermsOfUse = listViewTermsOfUse;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxTermsOfUseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxTermsOfUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; the root is attached below when asked, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_milabx_terms_of_use, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxTermsOfUseBinding bind(@NonNull View rootView) {
    // On a failed lookup, id still holds the view that was not found.
    int id;
    missingId: {
      // With a single required child the block has only one exit; if the list is absent, bind
      // throws with that id's resource name instead of returning.
      id = R.id.listViewTermsOfUse;
      ListView listViewTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (listViewTermsOfUse == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ActivityMilabxTermsOfUseBinding((ConstraintLayout) rootView, listViewTermsOfUse);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
