/*
 * Binds the layout_list_item_1 layout, a CardView root holding a check-mark ImageView and a title
 * TextView, into an immutable holder. inflate creates the tree and defers to bind. bind requires
 * both children and otherwise throws with the name of the first missing ID.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class LayoutListItem1Binding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imageViewCheckMark;

  @NonNull
  public final TextView textViewTitle;

  private LayoutListItem1Binding(@NonNull CardView rootView, @NonNull ImageView imageViewCheckMark,
      @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.imageViewCheckMark = imageViewCheckMark;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutListItem1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutListItem1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching while still using the parent for layout
    // parameters; a true flag relies on a non-null parent for addView.
    View root = inflater.inflate(R.layout.layout_list_item_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutListItem1Binding bind(@NonNull View rootView) {
    int id;
    // imageView_CheckMark is searched before textView_Title, so when both are missing the message
    // names imageView_CheckMark.
    missingId: {
      id = R.id.imageView_CheckMark;
      ImageView imageViewCheckMark = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCheckMark == null) {
        break missingId;
      }

      id = R.id.textView_Title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // The root itself is cast to CardView, not looked up, so a root of another type throws
      // ClassCastException after both children were found.
      return new LayoutListItem1Binding((CardView) rootView, imageViewCheckMark, textViewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
