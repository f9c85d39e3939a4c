/*
 * Holds typed references to a row's checkbox and text view under a ConstraintLayout root. Both
 * inflate overloads end in bind, which looks up each required child by id and passes the results
 * to the private constructor, so a holder exists only when every view was found.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class RecyclerViewMultichoiceItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox workbookMultichoiceCheckbox;

  @NonNull
  public final TextView workbookMultichoiceTextview;

  private RecyclerViewMultichoiceItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox workbookMultichoiceCheckbox,
      @NonNull TextView workbookMultichoiceTextview) {
    this.rootView = rootView;
    this.workbookMultichoiceCheckbox = workbookMultichoiceCheckbox;
    this.workbookMultichoiceTextview = workbookMultichoiceTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerViewMultichoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerViewMultichoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater uses parent only to build layout params. Attaching is
    // done by hand, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.recycler_view_multichoice_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerViewMultichoiceItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in order and break out with id still set to the one that failed: if the checkbox
    // is found but the text view is not, the throw reports workbook_multichoice_textview.
    missingId: {
      id = R.id.workbook_multichoice_checkbox;
      CheckBox workbookMultichoiceCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (workbookMultichoiceCheckbox == null) {
        break missingId;
      }

      id = R.id.workbook_multichoice_textview;
      TextView workbookMultichoiceTextview = ViewBindings.findChildViewById(rootView, id);
      if (workbookMultichoiceTextview == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new RecyclerViewMultichoiceItemBinding((ConstraintLayout) rootView,
          workbookMultichoiceCheckbox, workbookMultichoiceTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
