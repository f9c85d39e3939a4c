/*
 * Gives typed access to the adapter_snap layout, whose ConstraintLayout root holds an
 * OrientationAwareRecyclerView and a TextView. The inflate overloads end in bind, which finds both
 * views by id under the root and builds the binding, or throws a NullPointerException naming the
 * first id not found. The recycler is looked up first, so when both are missing the message names
 * recyclerView.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.pagersnap.OrientationAwareRecyclerView;
import fourier.milab.ui.R;

public final class AdapterSnapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final OrientationAwareRecyclerView recyclerView;

  @NonNull
  public final TextView snapTextView;

  private AdapterSnapBinding(@NonNull ConstraintLayout rootView,
      @NonNull OrientationAwareRecyclerView recyclerView, @NonNull TextView snapTextView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.snapTextView = snapTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSnapBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSnapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attach false makes inflate return the layout root for bind; the addView below does
    // the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.adapter_snap, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSnapBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.recyclerView;
      OrientationAwareRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.snapTextView;
      TextView snapTextView = ViewBindings.findChildViewById(rootView, id);
      if (snapTextView == null) {
        break missingId;
      }

      return new AdapterSnapBinding((ConstraintLayout) rootView, recyclerView, snapTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
