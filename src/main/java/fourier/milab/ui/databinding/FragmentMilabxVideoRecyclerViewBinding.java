/*
 * Binds the video gallery layout, a FrameLayout root holding one OrientationAwareRecyclerView, so
 * callers reach the list through layoutVideoGallery and the root through getRoot. inflate loads
 * the layout and passes its root to bind. bind returns an instance only when the recycler is found
 * and otherwise throws NullPointerException naming the id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.pagersnap.OrientationAwareRecyclerView;
import fourier.milab.ui.R;

public final class FragmentMilabxVideoRecyclerViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OrientationAwareRecyclerView layoutVideoGallery;

  private FragmentMilabxVideoRecyclerViewBinding(@NonNull FrameLayout rootView,
      @NonNull OrientationAwareRecyclerView layoutVideoGallery) {
    this.rootView = rootView;
    this.layoutVideoGallery = layoutVideoGallery;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxVideoRecyclerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxVideoRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through addView rather than through the inflater keeps root as the layout root
    // that bind expects. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_milabx_video_recycler_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxVideoRecyclerViewBinding bind(@NonNull View rootView) {
    // Reports the id of the child view if it is missing.
    int id;
    missingId: {
      id = R.id.layout_VideoGallery;
      OrientationAwareRecyclerView layoutVideoGallery = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoGallery == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new FragmentMilabxVideoRecyclerViewBinding((FrameLayout) rootView, layoutVideoGallery);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
