/*
 * Wraps the adapter_snap_vertical_container layout and exposes only its LinearLayout root. With no
 * child views to find, bind checks the root for null and casts it, so a root of another class
 * makes it throw ClassCastException.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class AdapterSnapVerticalContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private AdapterSnapVerticalContainerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSnapVerticalContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSnapVerticalContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_snap_vertical_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSnapVerticalContainerBinding bind(@NonNull View rootView) {
    // Run-time null check, since @NonNull is not enforced: a null root would otherwise pass the
    // cast and yield a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new AdapterSnapVerticalContainerBinding((LinearLayout) rootView);
  }
}
