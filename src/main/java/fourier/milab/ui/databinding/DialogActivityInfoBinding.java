/*
 * Binds the dialog_activity_info layout: a ConstraintLayout root with a button row, a scroll view,
 * a grade-level block, an image view, several text views and an included top bar that is wrapped
 * in its own AlertTopBarLayoutBinding. inflate builds the tree and hands it to bind. bind looks up
 * fifteen children in a fixed order and stops at the first one missing. Only a complete set
 * reaches the private constructor, so callers can use every public field without null checks.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogActivityInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout ButtonLinearLayout;

  @NonNull
  public final ScrollView contentScrollview;

  @NonNull
  public final LinearLayout gradeLevelLayout;

  @NonNull
  public final TextView gradeLevelListTv;

  @NonNull
  public final TextView gradeLevelTv;

  @NonNull
  public final ImageView imageViewAiTranslated;

  @NonNull
  public final TextView sensorsListTv;

  @NonNull
  public final TextView textViewAction;

  @NonNull
  public final TextView textViewAuthor;

  @NonNull
  public final TextView textViewCategory;

  @NonNull
  public final TextView textViewOtherAction;

  @NonNull
  public final TextView textViewRemove;

  @NonNull
  public final TextView textViewState;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Held as a nested binding rather than a View, so the top bar's own children are reached through
   * this field's members.
   */
  @NonNull
  public final AlertTopBarLayoutBinding topBar;

  /**
   * Takes references that are already resolved and checks none of them; that is why it is private
   * and called only from bind.
   */
  private DialogActivityInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout ButtonLinearLayout, @NonNull ScrollView contentScrollview,
      @NonNull LinearLayout gradeLevelLayout, @NonNull TextView gradeLevelListTv,
      @NonNull TextView gradeLevelTv, @NonNull ImageView imageViewAiTranslated,
      @NonNull TextView sensorsListTv, @NonNull TextView textViewAction,
      @NonNull TextView textViewAuthor, @NonNull TextView textViewCategory,
      @NonNull TextView textViewOtherAction, @NonNull TextView textViewRemove,
      @NonNull TextView textViewState, @NonNull TextView textViewTitle,
      @NonNull AlertTopBarLayoutBinding topBar) {
    this.rootView = rootView;
    this.ButtonLinearLayout = ButtonLinearLayout;
    this.contentScrollview = contentScrollview;
    this.gradeLevelLayout = gradeLevelLayout;
    this.gradeLevelListTv = gradeLevelListTv;
    this.gradeLevelTv = gradeLevelTv;
    this.imageViewAiTranslated = imageViewAiTranslated;
    this.sensorsListTv = sensorsListTv;
    this.textViewAction = textViewAction;
    this.textViewAuthor = textViewAuthor;
    this.textViewCategory = textViewCategory;
    this.textViewOtherAction = textViewOtherAction;
    this.textViewRemove = textViewRemove;
    this.textViewState = textViewState;
    this.textViewTitle = textViewTitle;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no container layout parameters; the caller is responsible for
    // attaching getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind gets the dialog's own root even when a parent is
    // supplied. A true attachToParent with a null parent throws in addView.
    View root = inflater.inflate(R.layout.dialog_activity_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivityInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its lookup, so a break reports the first missing ID in this
    // order. For example, a layout missing both grade_level_tv and textView_Title reports
    // grade_level_tv, and the later lookups never run.
    missingId: {
      id = R.id.ButtonLinearLayout;
      LinearLayout ButtonLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (ButtonLinearLayout == null) {
        break missingId;
      }

      id = R.id.content_scrollview;
      ScrollView contentScrollview = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollview == null) {
        break missingId;
      }

      id = R.id.grade_level_layout;
      LinearLayout gradeLevelLayout = ViewBindings.findChildViewById(rootView, id);
      if (gradeLevelLayout == null) {
        break missingId;
      }

      id = R.id.grade_level_list_tv;
      TextView gradeLevelListTv = ViewBindings.findChildViewById(rootView, id);
      if (gradeLevelListTv == null) {
        break missingId;
      }

      id = R.id.grade_level_tv;
      TextView gradeLevelTv = ViewBindings.findChildViewById(rootView, id);
      if (gradeLevelTv == null) {
        break missingId;
      }

      id = R.id.imageView_ai_translated;
      ImageView imageViewAiTranslated = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAiTranslated == null) {
        break missingId;
      }

      id = R.id.sensors_list_tv;
      TextView sensorsListTv = ViewBindings.findChildViewById(rootView, id);
      if (sensorsListTv == null) {
        break missingId;
      }

      id = R.id.textView_Action;
      TextView textViewAction = ViewBindings.findChildViewById(rootView, id);
      if (textViewAction == null) {
        break missingId;
      }

      id = R.id.textView_Author;
      TextView textViewAuthor = ViewBindings.findChildViewById(rootView, id);
      if (textViewAuthor == null) {
        break missingId;
      }

      id = R.id.textView_Category;
      TextView textViewCategory = ViewBindings.findChildViewById(rootView, id);
      if (textViewCategory == null) {
        break missingId;
      }

      id = R.id.textView_OtherAction;
      TextView textViewOtherAction = ViewBindings.findChildViewById(rootView, id);
      if (textViewOtherAction == null) {
        break missingId;
      }

      id = R.id.textView_remove;
      TextView textViewRemove = ViewBindings.findChildViewById(rootView, id);
      if (textViewRemove == null) {
        break missingId;
      }

      id = R.id.textView_State;
      TextView textViewState = ViewBindings.findChildViewById(rootView, id);
      if (textViewState == null) {
        break missingId;
      }

      id = R.id.textView_Title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      id = R.id.top_bar;
      // The included top bar is found as a plain View and then passed to
      // AlertTopBarLayoutBinding.bind, which builds the nested binding from that subtree.
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested bind never receives null. Any
      // exception it throws propagates out of this method unchanged.
      AlertTopBarLayoutBinding binding_topBar = AlertTopBarLayoutBinding.bind(topBar);

      // Throws a ClassCastException if the dialog_activity_info root is not a ConstraintLayout.
      return new DialogActivityInfoBinding((ConstraintLayout) rootView, ButtonLinearLayout,
          contentScrollview, gradeLevelLayout, gradeLevelListTv, gradeLevelTv, imageViewAiTranslated,
          sensorsListTv, textViewAction, textViewAuthor, textViewCategory, textViewOtherAction,
          textViewRemove, textViewState, textViewTitle, binding_topBar);
    }
    // getResourceName yields the full resource name, so the exception text identifies the missing
    // view by name rather than by a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
