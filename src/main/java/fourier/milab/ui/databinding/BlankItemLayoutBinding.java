/*
 * Wraps the blank_item_layout root, a LinearLayout with no named views, so it can be inflated and
 * passed around through the ViewBinding interface like any binding with children.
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

public final class BlankItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private BlankItemLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlankItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlankItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.blank_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlankItemLayoutBinding bind(@NonNull View rootView) {
    // No lookup dereferences rootView here, so null is rejected explicitly instead of surfacing
    // later through getRoot.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // ClassCastException if the root is not a LinearLayout; nothing inside the tree is checked.
    return new BlankItemLayoutBinding((LinearLayout) rootView);
  }
}
