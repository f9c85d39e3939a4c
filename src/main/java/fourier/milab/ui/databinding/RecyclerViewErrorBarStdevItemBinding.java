/*
 * Binds the recycler_view_error_bar_stdev_item layout, a ConstraintLayout row holding a check box
 * and a text view. inflate creates the row and calls bind, which looks up the check box first and
 * the text view second. bind throws NullPointerException with the first missing view's resource
 * name, and otherwise returns both in a new instance.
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

public final class RecyclerViewErrorBarStdevItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkboxErrorBarFolder;

  @NonNull
  public final TextView textViewErrorBarFolder;

  private RecyclerViewErrorBarStdevItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkboxErrorBarFolder, @NonNull TextView textViewErrorBarFolder) {
    this.rootView = rootView;
    this.checkboxErrorBarFolder = checkboxErrorBarFolder;
    this.textViewErrorBarFolder = textViewErrorBarFolder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerViewErrorBarStdevItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerViewErrorBarStdevItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any parent only gives the row its layout params here. Adding it happens below when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.recycler_view_error_bar_stdev_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerViewErrorBarStdevItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.checkbox_error_bar_folder;
      CheckBox checkboxErrorBarFolder = ViewBindings.findChildViewById(rootView, id);
      if (checkboxErrorBarFolder == null) {
        break missingId;
      }

      id = R.id.text_view_error_bar_folder;
      TextView textViewErrorBarFolder = ViewBindings.findChildViewById(rootView, id);
      // Only reached after the check box was found, so a failure here always reports
      // text_view_error_bar_folder.
      if (textViewErrorBarFolder == null) {
        break missingId;
      }

      return new RecyclerViewErrorBarStdevItemBinding((ConstraintLayout) rootView,
          checkboxErrorBarFolder, textViewErrorBarFolder);
    }
    // getResourceName gives the package:type/name form of whichever ID was set last before the
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
