/*
 * Binds dialog_activity_info_new, a RelativeLayout-rooted layout with a scroll view, eight text
 * views and an included top bar wrapped as AlertTopBarLayoutBinding. It uses the same IDs as the
 * dialog_activity_info binding for the views they share. It has no button row, grade-level block
 * or image view, and its root is a RelativeLayout rather than a ConstraintLayout. inflate builds
 * the tree and calls bind, which resolves ten children in order and reaches the private
 * constructor only when all are present.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogActivityInfoNewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ScrollView contentScrollview;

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
   * A nested binding, so the top bar's children are reached through its members instead of through
   * separate lookups here.
   */
  @NonNull
  public final AlertTopBarLayoutBinding topBar;

  private DialogActivityInfoNewBinding(@NonNull RelativeLayout rootView,
      @NonNull ScrollView contentScrollview, @NonNull TextView sensorsListTv,
      @NonNull TextView textViewAction, @NonNull TextView textViewAuthor,
      @NonNull TextView textViewCategory, @NonNull TextView textViewOtherAction,
      @NonNull TextView textViewRemove, @NonNull TextView textViewState,
      @NonNull TextView textViewTitle, @NonNull AlertTopBarLayoutBinding topBar) {
    this.rootView = rootView;
    this.contentScrollview = contentScrollview;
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
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivityInfoNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root stays detached and receives no container layout parameters; the
    // caller attaches getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivityInfoNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns this layout's root for bind. A manual addView
    // follows only when asked, and it throws if the parent is null.
    View root = inflater.inflate(R.layout.dialog_activity_info_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivityInfoNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The ID is recorded before every lookup, so the first missing view in this order is the one
    // named. For example, if textView_Author and top_bar are both absent, the message names
    // textView_Author.
    missingId: {
      id = R.id.content_scrollview;
      ScrollView contentScrollview = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollview == null) {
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
      // Found as a plain View because only the included subtree's root is needed; the nested
      // binding is created from it next.
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      // Reached only once topBar is known to be non-null. Exceptions from the nested bind are not
      // caught here.
      AlertTopBarLayoutBinding binding_topBar = AlertTopBarLayoutBinding.bind(topBar);

      // Requires a RelativeLayout root; a different root type raises a ClassCastException.
      return new DialogActivityInfoNewBinding((RelativeLayout) rootView, contentScrollview,
          sensorsListTv, textViewAction, textViewAuthor, textViewCategory, textViewOtherAction,
          textViewRemove, textViewState, textViewTitle, binding_topBar);
    }
    // Converts the failing numeric ID into its resource name so the NullPointerException says
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
