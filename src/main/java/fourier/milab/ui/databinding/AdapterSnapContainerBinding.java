/*
 * Wraps the adapter_snap_container layout, whose LinearLayout root is the only view exposed; there
 * are no child lookups, so bind can fail only on a null root or a root of another class.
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

public final class AdapterSnapContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private AdapterSnapContainerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSnapContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSnapContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_snap_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSnapContainerBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at run time; without this check the cast below would
    // accept null and produce a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new AdapterSnapContainerBinding((LinearLayout) rootView);
  }
}
