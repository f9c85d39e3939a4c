/*
 * Exposes the children of layout_function_card_item under a CardView root: a settings ImageButton,
 * an arrow ImageView, a content LinearLayout, a NiceSpinner and a name TextView. The inflate
 * overloads create the tree and pass it to bind. bind checks the five IDs in turn and either
 * returns the filled holder or throws, naming the first missing ID. All fields are final, so one
 * holder always refers to the same views.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class LayoutFunctionCardItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * The field name comes from the imageButton_FunctinSettings ID with the underscore dropped and
   * the next letter capitalised, keeping the ID's spelling.
   */
  @NonNull
  public final ImageButton imageButtonFunctinSettings;

  @NonNull
  public final ImageView imageViewExpandArrow;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final NiceSpinner spinnerOrder;

  @NonNull
  public final TextView textViewFunctionName;

  private LayoutFunctionCardItemBinding(@NonNull CardView rootView,
      @NonNull ImageButton imageButtonFunctinSettings, @NonNull ImageView imageViewExpandArrow,
      @NonNull LinearLayout layoutContent, @NonNull NiceSpinner spinnerOrder,
      @NonNull TextView textViewFunctionName) {
    this.rootView = rootView;
    this.imageButtonFunctinSettings = imageButtonFunctinSettings;
    this.imageViewExpandArrow = imageViewExpandArrow;
    this.layoutContent = layoutContent;
    this.spinnerOrder = spinnerOrder;
    this.textViewFunctionName = textViewFunctionName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFunctionCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFunctionCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout parameters only; attaching is left to the next check, which
    // needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.layout_function_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFunctionCardItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss: if imageView_expandArrow and spinner_order are both absent,
    // the exception names imageView_expandArrow, since it is searched earlier.
    missingId: {
      id = R.id.imageButton_FunctinSettings;
      ImageButton imageButtonFunctinSettings = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonFunctinSettings == null) {
        break missingId;
      }

      id = R.id.imageView_expandArrow;
      ImageView imageViewExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageViewExpandArrow == null) {
        break missingId;
      }

      id = R.id.layout_Content;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.spinner_order;
      // The assignment casts the lookup result to NiceSpinner, so a different view type at
      // spinner_order raises ClassCastException.
      NiceSpinner spinnerOrder = ViewBindings.findChildViewById(rootView, id);
      if (spinnerOrder == null) {
        break missingId;
      }

      id = R.id.textView_FunctionName;
      TextView textViewFunctionName = ViewBindings.findChildViewById(rootView, id);
      if (textViewFunctionName == null) {
        break missingId;
      }

      // The root is cast rather than searched, so a non-CardView root fails here with
      // ClassCastException only after all five children were found.
      return new LayoutFunctionCardItemBinding((CardView) rootView, imageButtonFunctinSettings,
          imageViewExpandArrow, layoutContent, spinnerOrder, textViewFunctionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
