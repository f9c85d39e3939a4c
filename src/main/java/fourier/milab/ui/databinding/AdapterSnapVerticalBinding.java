/*
 * Gives typed access to the adapter_snap_vertical layout: a LinearLayout root holding a plain
 * RecyclerView and a TextView, under the same ids, recyclerView and snapTextView, that
 * AdapterSnapBinding resolves. Both inflate overloads reach bind, which returns a binding only
 * when both views are found and otherwise throws a NullPointerException naming the missing id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AdapterSnapVerticalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView snapTextView;

  private AdapterSnapVerticalBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull TextView snapTextView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.snapTextView = snapTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSnapVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root stays detached and gets no container-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSnapVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the result is this layout's root; addView below then needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.adapter_snap_vertical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSnapVerticalBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.snapTextView;
      TextView snapTextView = ViewBindings.findChildViewById(rootView, id);
      if (snapTextView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind receives a root that is not a LinearLayout.
      return new AdapterSnapVerticalBinding((LinearLayout) rootView, recyclerView, snapTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
