/*
 * Holds typed references to the activity_video_player layout: its ConstraintLayout root, the
 * action bar section and a VideoView. Both inflate overloads end in bind, which looks up the two
 * children by id. bind passes the action bar view to ActionbarMilabxCommonBinding.bind and keeps
 * that binding instead of the raw view. It throws a NullPointerException naming the first id it
 * cannot find.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ActionbarMilabxCommonBinding actiobBarLayout;

  @NonNull
  public final VideoView videoVV;

  private ActivityVideoPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ActionbarMilabxCommonBinding actiobBarLayout, @NonNull VideoView videoVV) {
    this.rootView = rootView;
    this.actiobBarLayout = actiobBarLayout;
    this.videoVV = videoVV;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached, with no layout params taken from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns this layout's root for bind; addView below attaches it
    // and throws a NullPointerException if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.actiobBar_layout;
      View actiobBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (actiobBarLayout == null) {
        break missingId;
      }
      ActionbarMilabxCommonBinding binding_actiobBarLayout = ActionbarMilabxCommonBinding.bind(actiobBarLayout);

      id = R.id.video_VV;
      VideoView videoVV = ViewBindings.findChildViewById(rootView, id);
      if (videoVV == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a ConstraintLayout.
      return new ActivityVideoPlayerBinding((ConstraintLayout) rootView, binding_actiobBarLayout,
          videoVV);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
