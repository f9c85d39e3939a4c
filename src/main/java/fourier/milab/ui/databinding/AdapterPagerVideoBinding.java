/*
 * Gives typed access to the six views of the adapter_pager_video layout, rooted in a
 * RelativeLayout: two ImageViews, a RelativeLayout, a FrameLayout, a UniversalMediaController and
 * a UniversalVideoView. Both inflate overloads hand the inflated root to bind, which resolves each
 * id under that root in the order of the fields and builds the binding only when all six are
 * found. The first missing one ends the search with a NullPointerException naming its resource. A
 * view of another class under one of these ids makes bind throw ClassCastException at the
 * assignment to the typed local.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.video.UniversalMediaController;
import fourier.libui.video.UniversalVideoView;
import fourier.milab.ui.R;

public final class AdapterPagerVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addTitle;

  @NonNull
  public final RelativeLayout framelayoutMenu;

  @NonNull
  public final UniversalMediaController mediaController;

  @NonNull
  public final ImageView removeVideo;

  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final UniversalVideoView videoView;

  private AdapterPagerVideoBinding(@NonNull RelativeLayout rootView, @NonNull ImageView addTitle,
      @NonNull RelativeLayout framelayoutMenu, @NonNull UniversalMediaController mediaController,
      @NonNull ImageView removeVideo, @NonNull FrameLayout videoLayout,
      @NonNull UniversalVideoView videoView) {
    this.rootView = rootView;
    this.addTitle = addTitle;
    this.framelayoutMenu = framelayoutMenu;
    this.mediaController = mediaController;
    this.removeVideo = removeVideo;
    this.videoLayout = videoLayout;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterPagerVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent-based layout params; the caller places
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterPagerVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so inflate returns this layout's root, which bind expects, while parent
    // still shapes the root's layout params.
    View root = inflater.inflate(R.layout.adapter_pager_video, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterPagerVideoBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // For example, if media_controller is absent, add_title and framelayout_Menu succeed, the
    // third lookup breaks with id set to media_controller, and the later views are never searched.
    missingId: {
      id = R.id.add_title;
      ImageView addTitle = ViewBindings.findChildViewById(rootView, id);
      if (addTitle == null) {
        break missingId;
      }

      id = R.id.framelayout_Menu;
      RelativeLayout framelayoutMenu = ViewBindings.findChildViewById(rootView, id);
      if (framelayoutMenu == null) {
        break missingId;
      }

      id = R.id.media_controller;
      UniversalMediaController mediaController = ViewBindings.findChildViewById(rootView, id);
      if (mediaController == null) {
        break missingId;
      }

      id = R.id.remove_video;
      ImageView removeVideo = ViewBindings.findChildViewById(rootView, id);
      if (removeVideo == null) {
        break missingId;
      }

      id = R.id.video_layout;
      FrameLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      id = R.id.videoView;
      UniversalVideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new AdapterPagerVideoBinding((RelativeLayout) rootView, addTitle, framelayoutMenu,
          mediaController, removeVideo, videoLayout, videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
