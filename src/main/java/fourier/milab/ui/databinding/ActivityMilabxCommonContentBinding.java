/*
 * Binds the activity_milabx_common_content layout. Its CoordinatorLayout root holds an
 * experiment-name field, nine image buttons, a fragment container, a surface view, a title text
 * view and a toolbar. inflate builds the tree, attaches it to parent if asked, and calls bind,
 * which resolves the fourteen child views by ID one after another. A binding is produced only when
 * every lookup succeeds; otherwise bind throws with the name of the first missing ID.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxCommonContentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EditText editTextExperimentName;

  @NonNull
  public final ImageButton imageButtonAddToResearch;

  @NonNull
  public final ImageButton imageButtonChatbotEinstein;

  @NonNull
  public final ImageButton imageButtonClearExperiment;

  @NonNull
  public final ImageButton imageButtonDownload;

  @NonNull
  public final ImageButton imageButtonLoadFromArchive;

  @NonNull
  public final ImageButton imageButtonLoadFromSDCard;

  @NonNull
  public final ImageButton imageButtonNewExperiment;

  @NonNull
  public final ImageButton imageButtonSaveExperiment;

  @NonNull
  public final ImageButton imageButtonShareExperiment;

  @NonNull
  public final FragmentContainerView notificationsContainer;

  @NonNull
  public final SurfaceView preview;

  @NonNull
  public final TextView textviewShareToCompareTitle;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found; the arguments are stored as given.
   */
  private ActivityMilabxCommonContentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull EditText editTextExperimentName, @NonNull ImageButton imageButtonAddToResearch,
      @NonNull ImageButton imageButtonChatbotEinstein,
      @NonNull ImageButton imageButtonClearExperiment, @NonNull ImageButton imageButtonDownload,
      @NonNull ImageButton imageButtonLoadFromArchive,
      @NonNull ImageButton imageButtonLoadFromSDCard,
      @NonNull ImageButton imageButtonNewExperiment,
      @NonNull ImageButton imageButtonSaveExperiment,
      @NonNull ImageButton imageButtonShareExperiment,
      @NonNull FragmentContainerView notificationsContainer, @NonNull SurfaceView preview,
      @NonNull TextView textviewShareToCompareTitle, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.editTextExperimentName = editTextExperimentName;
    this.imageButtonAddToResearch = imageButtonAddToResearch;
    this.imageButtonChatbotEinstein = imageButtonChatbotEinstein;
    this.imageButtonClearExperiment = imageButtonClearExperiment;
    this.imageButtonDownload = imageButtonDownload;
    this.imageButtonLoadFromArchive = imageButtonLoadFromArchive;
    this.imageButtonLoadFromSDCard = imageButtonLoadFromSDCard;
    this.imageButtonNewExperiment = imageButtonNewExperiment;
    this.imageButtonSaveExperiment = imageButtonSaveExperiment;
    this.imageButtonShareExperiment = imageButtonShareExperiment;
    this.notificationsContainer = notificationsContainer;
    this.preview = preview;
    this.textviewShareToCompareTitle = textviewShareToCompareTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxCommonContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxCommonContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as this layout's root so bind can cast it; a
    // non-null parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_milabx_common_content, parent, false);
    // parent must be non-null in this branch, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxCommonContentBinding bind(@NonNull View rootView) {
    // id is overwritten before each lookup, so at any break it holds the ID that failed.
    int id;
    // Breaking out of this labeled block skips the remaining lookups and the constructor, landing
    // on the error path below.
    missingId: {
      id = R.id.editText_ExperimentName;
      EditText editTextExperimentName = ViewBindings.findChildViewById(rootView, id);
      if (editTextExperimentName == null) {
        break missingId;
      }

      id = R.id.imageButton_AddToResearch;
      ImageButton imageButtonAddToResearch = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonAddToResearch == null) {
        break missingId;
      }

      // Lookups run in constructor-argument order; if several views are missing, the one checked
      // first is the one reported.
      id = R.id.imageButton_chatbot_einstein;
      ImageButton imageButtonChatbotEinstein = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChatbotEinstein == null) {
        break missingId;
      }

      id = R.id.imageButton_ClearExperiment;
      ImageButton imageButtonClearExperiment = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonClearExperiment == null) {
        break missingId;
      }

      id = R.id.imageButton_download;
      ImageButton imageButtonDownload = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDownload == null) {
        break missingId;
      }

      id = R.id.imageButton_LoadFromArchive;
      ImageButton imageButtonLoadFromArchive = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonLoadFromArchive == null) {
        break missingId;
      }

      id = R.id.imageButton_LoadFromSDCard;
      ImageButton imageButtonLoadFromSDCard = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonLoadFromSDCard == null) {
        break missingId;
      }

      id = R.id.imageButton_NewExperiment;
      ImageButton imageButtonNewExperiment = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonNewExperiment == null) {
        break missingId;
      }

      id = R.id.imageButton_SaveExperiment;
      ImageButton imageButtonSaveExperiment = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSaveExperiment == null) {
        break missingId;
      }

      id = R.id.imageButton_ShareExperiment;
      ImageButton imageButtonShareExperiment = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonShareExperiment == null) {
        break missingId;
      }

      // findChildViewById only matches views below rootView, so a view with this ID must be a
      // descendant, not the root itself.
      id = R.id.notifications_container;
      FragmentContainerView notificationsContainer = ViewBindings.findChildViewById(rootView, id);
      if (notificationsContainer == null) {
        break missingId;
      }

      id = R.id.preview;
      // The return type is taken from the variable, so a view of another type under this ID fails
      // with ClassCastException at this assignment.
      SurfaceView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.textview_share_to_compare_title;
      TextView textviewShareToCompareTitle = ViewBindings.findChildViewById(rootView, id);
      if (textviewShareToCompareTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups returned non-null; the cast requires a
      // CoordinatorLayout root.
      return new ActivityMilabxCommonContentBinding((CoordinatorLayout) rootView,
          editTextExperimentName, imageButtonAddToResearch, imageButtonChatbotEinstein,
          imageButtonClearExperiment, imageButtonDownload, imageButtonLoadFromArchive,
          imageButtonLoadFromSDCard, imageButtonNewExperiment, imageButtonSaveExperiment,
          imageButtonShareExperiment, notificationsContainer, preview, textviewShareToCompareTitle,
          toolbar);
    }
    // Example: if every view up to imageButton_download was found but imageButton_LoadFromArchive
    // was not, id equals R.id.imageButton_LoadFromArchive and the message ends with that ID's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends in a NullPointerException rather than a null field, so callers can use
    // every public field without null checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
