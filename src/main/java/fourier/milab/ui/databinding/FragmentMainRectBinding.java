/*
 * Binds the fragment_main_rect layout, whose only view of interest is its root CropImageView.
 * Callers get the binding either from inflate, which may attach the new root to a parent, or from
 * bind on a root they already have.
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

public final class FragmentMainRectBinding implements ViewBinding {
  @NonNull
  private final CropImageView rootView;

  @NonNull
  public final CropImageView cropImageView;

  private FragmentMainRectBinding(@NonNull CropImageView rootView,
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
  public static FragmentMainRectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainRectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main_rect, parent, false);
    // Attaching is done by hand after inflating with false, so a null parent with attachToParent
    // true fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainRectBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // bind does no lookup by id; it only casts the root, so a root that is not a CropImageView
    // throws ClassCastException.
    CropImageView cropImageView = (CropImageView) rootView;

    return new FragmentMainRectBinding((CropImageView) rootView, cropImageView);
  }
}
