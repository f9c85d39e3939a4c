/*
 * Binds the fragment_milabx_myq layout, whose FrameLayout root is the only view this class holds,
 * and bind looks up no children. inflate builds the root, attaches it to parent when asked, and
 * passes it to bind.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class FragmentMilabxMyqBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentMilabxMyqBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxMyqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxMyqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the result the FrameLayout root for bind; when given, parent only supplies
    // layout params until addView.
    View root = inflater.inflate(R.layout.fragment_milabx_myq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxMyqBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws ClassCastException here.
    return new FragmentMilabxMyqBinding((FrameLayout) rootView);
  }
}
