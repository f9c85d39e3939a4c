/*
 * Binds the actionbar_milabx_common layout, whose root is a Toolbar, to its eight required
 * children: five image buttons, two separator views and a title text view. The Toolbar is
 * reachable both through getRoot and as actionbarCommon. Both inflate overloads inflate the layout
 * without attaching it and pass it to bind. bind looks up each child by ID in a fixed order and
 * returns a binding only when all eight are present. Otherwise it throws a NullPointerException
 * naming the first absent view.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActionbarMilabxCommonBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  /**
   * Holds the same Toolbar object as rootView, so changing it changes the root.
   */
  @NonNull
  public final Toolbar actionbarCommon;

  @NonNull
  public final ImageButton imageButtonApply;

  @NonNull
  public final ImageButton imageButtonBack;

  @NonNull
  public final ImageButton imageButtonChatbotEinstein;

  @NonNull
  public final ImageButton imageButtonClose;

  @NonNull
  public final ImageButton imageButtonShare;

  /**
   * The separators are typed as plain View, so any view type with that ID satisfies the lookup.
   */
  @NonNull
  public final View separatorLeft;

  @NonNull
  public final View separatorRight;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private and called only from bind, once every child has been found, so each field is non-null.
   */
  private ActionbarMilabxCommonBinding(@NonNull Toolbar rootView,
      @NonNull Toolbar actionbarCommon, @NonNull ImageButton imageButtonApply,
      @NonNull ImageButton imageButtonBack, @NonNull ImageButton imageButtonChatbotEinstein,
      @NonNull ImageButton imageButtonClose, @NonNull ImageButton imageButtonShare,
      @NonNull View separatorLeft, @NonNull View separatorRight, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.actionbarCommon = actionbarCommon;
    this.imageButtonApply = imageButtonApply;
    this.imageButtonBack = imageButtonBack;
    this.imageButtonChatbotEinstein = imageButtonChatbotEinstein;
    this.imageButtonClose = imageButtonClose;
    this.imageButtonShare = imageButtonShare;
    this.separatorLeft = separatorLeft;
    this.separatorRight = separatorRight;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionbarMilabxCommonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated with attachToParent false so that parent only provides layout parameters,
   * and it is added afterwards when requested. Passing true with a null parent throws a
   * NullPointerException from addView.
   */
  @NonNull
  public static ActionbarMilabxCommonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.actionbar_milabx_common, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if the layout root is not a Toolbar, because it is cast before any
   * child lookup. A missing child raises a NullPointerException carrying its resource name
   * instead.
   */
  @NonNull
  public static ActionbarMilabxCommonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    Toolbar actionbarCommon = (Toolbar) rootView;

    int id;
    // The order of lookups is Apply, Back, chatbot, Close, Share, the two separators, then the
    // title. If both Back and Share were missing, only Back would be reported, because the block
    // is left at the first null and id still holds that ID.
    missingId: {
      id = R.id.imageButton_Apply;
      ImageButton imageButtonApply = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonApply == null) {
        break missingId;
      }

      id = R.id.imageButton_Back;
      ImageButton imageButtonBack = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonBack == null) {
        break missingId;
      }

      id = R.id.imageButton_chatbot_einstein;
      ImageButton imageButtonChatbotEinstein = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChatbotEinstein == null) {
        break missingId;
      }

      id = R.id.imageButton_Close;
      ImageButton imageButtonClose = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonClose == null) {
        break missingId;
      }

      id = R.id.imageButton_Share;
      ImageButton imageButtonShare = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonShare == null) {
        break missingId;
      }

      id = R.id.separator_left;
      View separatorLeft = ViewBindings.findChildViewById(rootView, id);
      if (separatorLeft == null) {
        break missingId;
      }

      id = R.id.separator_right;
      View separatorRight = ViewBindings.findChildViewById(rootView, id);
      if (separatorRight == null) {
        break missingId;
      }

      id = R.id.textView_Title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // All eight lookups succeeded, so the root is passed twice: once as the Toolbar root and
      // once as actionbarCommon.
      return new ActionbarMilabxCommonBinding((Toolbar) rootView, actionbarCommon, imageButtonApply,
          imageButtonBack, imageButtonChatbotEinstein, imageButtonClose, imageButtonShare,
          separatorLeft, separatorRight, textViewTitle);
    }
    // getResourceName maps the ID still held in id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
