/*
 * Binds dialog_add_to_research: a LinearLayout root holding a spinner and three buttons, whose IDs
 * name cancel, save-and-continue and save-and-go-to-research. inflate builds the tree and passes
 * it to bind. bind finds the four children in order and only then calls the private constructor,
 * so all four public fields are set in any instance it returns.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogAddToResearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button reseachCancelButton;

  @NonNull
  public final Button researchSaveAndContinueButton;

  @NonNull
  public final Button researchSaveAndGoToResearchButton;

  @NonNull
  public final Spinner researchSpinner;

  /**
   * Only bind calls this constructor, and only after every lookup succeeded, so it needs no checks
   * of its own.
   */
  private DialogAddToResearchBinding(@NonNull LinearLayout rootView,
      @NonNull Button reseachCancelButton, @NonNull Button researchSaveAndContinueButton,
      @NonNull Button researchSaveAndGoToResearchButton, @NonNull Spinner researchSpinner) {
    this.rootView = rootView;
    this.reseachCancelButton = reseachCancelButton;
    this.researchSaveAndContinueButton = researchSaveAndContinueButton;
    this.researchSaveAndGoToResearchButton = researchSaveAndGoToResearchButton;
    this.researchSpinner = researchSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddToResearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: the root has no container layout parameters, and the caller must attach
    // getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddToResearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters. Attaching is manual so that bind
    // sees this layout's root, and a true attachToParent with a null parent throws in addView.
    View root = inflater.inflate(R.layout.dialog_add_to_research, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddToResearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go cancel button, the two save buttons, then the spinner. If the spinner alone is
    // missing, id holds R.id.research_spinner at the break and the message names it.
    missingId: {
      id = R.id.reseach_cancel_button;
      Button reseachCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (reseachCancelButton == null) {
        break missingId;
      }

      id = R.id.research_save_and_continue_button;
      Button researchSaveAndContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (researchSaveAndContinueButton == null) {
        break missingId;
      }

      id = R.id.research_save_and_go_to_research_button;
      Button researchSaveAndGoToResearchButton = ViewBindings.findChildViewById(rootView, id);
      if (researchSaveAndGoToResearchButton == null) {
        break missingId;
      }

      id = R.id.research_spinner;
      Spinner researchSpinner = ViewBindings.findChildViewById(rootView, id);
      if (researchSpinner == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a layout with another root type raises a
      // ClassCastException here.
      return new DialogAddToResearchBinding((LinearLayout) rootView, reseachCancelButton,
          researchSaveAndContinueButton, researchSaveAndGoToResearchButton, researchSpinner);
    }
    // The resource name is read from the root view's resources, turning the stored ID into
    // readable text for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
