/*
 * Binds the print layout, whose only named child is a FragmentContainerView. bind finds it by id
 * beneath a ConstraintLayout root and throws naming the id if it is missing. inflate builds the
 * tree, optionally adds it to a parent, and passes its root to bind.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxPrintBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The container view itself. Any fragment shown in it is managed through a FragmentManager,
   * since this binding holds only the view.
   */
  @NonNull
  public final FragmentContainerView fragmentDialogPrint;

  private ActivityMilabxPrintBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView fragmentDialogPrint) {
    this.rootView = rootView;
    this.fragmentDialogPrint = fragmentDialogPrint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the layout's root rather than the parent; attaching, when
    // asked for, happens by hand on the next lines.
    View root = inflater.inflate(R.layout.activity_milabx_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxPrintBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The single lookup. If fragment_dialog_print is absent, the break leaves id at that value and
    // the message below reports its resource name.
    missingId: {
      id = R.id.fragment_dialog_print;
      FragmentContainerView fragmentDialogPrint = ViewBindings.findChildViewById(rootView, id);
      if (fragmentDialogPrint == null) {
        break missingId;
      }

      return new ActivityMilabxPrintBinding((ConstraintLayout) rootView, fragmentDialogPrint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
