/*
 * Binds the acc_experiment_view_body layout to typed fields. The layout is a LinearLayout root
 * holding a submit button, a group-id text field, an image, a relative layout and a text view.
 * Both inflate overloads inflate the layout and hand the result to bind. bind looks up each child
 * by ID and builds the binding only when all five are found. Callers then reach the views through
 * the public final fields and getRoot.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AccExperimentViewBodyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final EditText editTextGroupId;

  @NonNull
  public final ImageView imageViewMiLABX;

  @NonNull
  public final RelativeLayout layoutMiLABX;

  @NonNull
  public final TextView textViewMiLABX;

  /**
   * Private, so instances come only from bind, which has already checked every view for null.
   */
  private AccExperimentViewBodyBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSubmit, @NonNull EditText editTextGroupId,
      @NonNull ImageView imageViewMiLABX, @NonNull RelativeLayout layoutMiLABX,
      @NonNull TextView textViewMiLABX) {
    this.rootView = rootView;
    this.buttonSubmit = buttonSubmit;
    this.editTextGroupId = editTextGroupId;
    this.imageViewMiLABX = imageViewMiLABX;
    this.layoutMiLABX = layoutMiLABX;
    this.textViewMiLABX = textViewMiLABX;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccExperimentViewBodyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToParent false, so the parent only supplies layout
   * parameters, and the view is then added by hand. Passing true with a null parent makes addView
   * throw a NullPointerException.
   */
  @NonNull
  public static AccExperimentViewBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.acc_experiment_view_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a LinearLayout, and NullPointerException naming
   * the first missing ID.
   */
  @NonNull
  public static AccExperimentViewBodyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the ID looked up last, so when a lookup fails and the block is left, the
    // message names exactly that view. Lookups run in a fixed order, so only the first missing
    // view is reported.
    missingId: {
      id = R.id.button_Submit;
      Button buttonSubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubmit == null) {
        break missingId;
      }

      id = R.id.editText_GroupId;
      EditText editTextGroupId = ViewBindings.findChildViewById(rootView, id);
      if (editTextGroupId == null) {
        break missingId;
      }

      id = R.id.imageView_MiLABX;
      ImageView imageViewMiLABX = ViewBindings.findChildViewById(rootView, id);
      if (imageViewMiLABX == null) {
        break missingId;
      }

      id = R.id.layout_MiLABX;
      RelativeLayout layoutMiLABX = ViewBindings.findChildViewById(rootView, id);
      if (layoutMiLABX == null) {
        break missingId;
      }

      id = R.id.textView_MiLABX;
      TextView textViewMiLABX = ViewBindings.findChildViewById(rootView, id);
      if (textViewMiLABX == null) {
        break missingId;
      }

      return new AccExperimentViewBodyBinding((LinearLayout) rootView, buttonSubmit,
          editTextGroupId, imageViewMiLABX, layoutMiLABX, textViewMiLABX);
    }
    // getResourceName turns the numeric ID into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
