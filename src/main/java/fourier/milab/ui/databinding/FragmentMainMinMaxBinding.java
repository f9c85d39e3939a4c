/*
 * Binds the fragment_main_min_max layout, whose root view is itself the CropImageView, so rootView
 * and cropImageView hold the same object. Both inflate overloads end in bind, which can also be
 * called on a root inflated elsewhere.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.libui.cropper.CropImageView;
import fourier.milab.ui.R;

public final class FragmentMainMinMaxBinding implements ViewBinding {
  @NonNull
  private final CropImageView rootView;

  @NonNull
  public final CropImageView cropImageView;

  private FragmentMainMinMaxBinding(@NonNull CropImageView rootView,
      @NonNull CropImageView cropImageView) {
    this.rootView = rootView;
    this.cropImageView = cropImageView;
  }

  @Override
  @NonNull
  public CropImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainMinMaxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainMinMaxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new root instead of parent, and the root is attached
    // just below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_main_min_max, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainMinMaxBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails here with ClassCastException.
    CropImageView cropImageView = (CropImageView) rootView;

    return new FragmentMainMinMaxBinding((CropImageView) rootView, cropImageView);
  }
}
