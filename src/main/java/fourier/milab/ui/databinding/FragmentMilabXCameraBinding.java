/*
 * Binds the fragment_milab_x_camera layout, a ConstraintLayout root with an ImageButton, an
 * ImageView and a MiLABXAutoFitTextureView, each found by id. inflate produces the root and
 * optionally attaches it to parent. bind then resolves the three children and either returns the
 * binding or throws, naming the first missing id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;
import fourier.milab.ui.quickstart.views.MiLABXAutoFitTextureView;

public final class FragmentMilabXCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imageButtonFlipCamera;

  /**
   * Typed as ImageView, not ImageButton, so only ImageView members are reachable through this
   * field.
   */
  @NonNull
  public final ImageView imageButtonRecordingCamera;

  @NonNull
  public final MiLABXAutoFitTextureView surfaceView;

  private FragmentMilabXCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imageButtonFlipCamera,
      @NonNull ImageView imageButtonRecordingCamera,
      @NonNull MiLABXAutoFitTextureView surfaceView) {
    this.rootView = rootView;
    this.imageButtonFlipCamera = imageButtonFlipCamera;
    this.imageButtonRecordingCamera = imageButtonRecordingCamera;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabXCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabXCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the ConstraintLayout itself for bind; any attaching is done by
    // hand afterwards.
    View root = inflater.inflate(R.layout.fragment_milab_x_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabXCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The three lookups run in order, and the first null breaks out with id still set to that
    // view's id.
    missingId: {
      id = R.id.imageButton_FlipCamera;
      ImageButton imageButtonFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonFlipCamera == null) {
        break missingId;
      }

      id = R.id.imageButton_RecordingCamera;
      // A view with this id that is an ImageButton still satisfies this assignment, since
      // ImageButton extends ImageView.
      ImageView imageButtonRecordingCamera = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonRecordingCamera == null) {
        break missingId;
      }

      id = R.id.surface_view;
      MiLABXAutoFitTextureView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      return new FragmentMilabXCameraBinding((ConstraintLayout) rootView, imageButtonFlipCamera,
          imageButtonRecordingCamera, surfaceView);
    }
    // Example: a layout without surface_view passes the first two lookups and throws with the full
    // resource name of R.id.surface_view appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
