/*
 * Binds the fragment_main_oval layout, whose root is a CropImageView returned both by getRoot and
 * by the cropImageView field. The one-argument inflate uses no parent and no attaching; the
 * three-argument one inflates, optionally attaches, then hands the root to bind.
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

public final class FragmentMainOvalBinding implements ViewBinding {
  @NonNull
  private final CropImageView rootView;

  @NonNull
  public final CropImageView cropImageView;

  private FragmentMainOvalBinding(@NonNull CropImageView rootView,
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
  public static FragmentMainOvalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainOvalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the inflated view rather than parent, which is what
    // bind must receive; parent only lends its layout params here.
    View root = inflater.inflate(R.layout.fragment_main_oval, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainOvalBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same view is cast twice, once for each field passed to the constructor.
    CropImageView cropImageView = (CropImageView) rootView;

    return new FragmentMainOvalBinding((CropImageView) rootView, cropImageView);
  }
}
