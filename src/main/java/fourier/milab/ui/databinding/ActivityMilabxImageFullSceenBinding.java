/*
 * Binds the full-screen image and video layout. inflate turns the resource into a view tree,
 * optionally adds it to a parent, and passes the root to bind, which looks up six children by id
 * in a fixed order. Two of them are the video view and media controller from fourier.libui.video;
 * the rest are platform widgets. If any lookup fails, bind throws naming the missing id, so a
 * returned binding has all six fields set.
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

public final class ActivityMilabxImageFullSceenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addTitle;

  /**
   * Despite its name, this field is a RelativeLayout, as the lookup in bind assigns it, so code
   * treating it as a FrameLayout would fail to compile or cast.
   */
  @NonNull
  public final RelativeLayout framelayoutMenu;

  /**
   * The binding only hands out the UniversalMediaController and UniversalVideoView instances found
   * in the layout. How they play or control video comes from those classes.
   */
  @NonNull
  public final UniversalMediaController mediaController;

  @NonNull
  public final ImageView removeVideo;

  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final UniversalVideoView videoView;

  private ActivityMilabxImageFullSceenBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView addTitle, @NonNull RelativeLayout framelayoutMenu,
      @NonNull UniversalMediaController mediaController, @NonNull ImageView removeVideo,
      @NonNull FrameLayout videoLayout, @NonNull UniversalVideoView videoView) {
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
  public static ActivityMilabxImageFullSceenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxImageFullSceenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps the returned view the layout's own root. Attaching is done by hand below,
    // so bind never receives the parent.
    View root = inflater.inflate(R.layout.activity_milabx_image_full_sceen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxImageFullSceenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks to the throw with id left at the failing id. Example: if
    // media_controller is absent, add_title and framelayout_Menu resolve first, then id holds
    // R.id.media_controller and the message names it.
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

      // Requires the layout's root to be a RelativeLayout; all six children are already known to
      // be non-null here.
      return new ActivityMilabxImageFullSceenBinding((RelativeLayout) rootView, addTitle,
          framelayoutMenu, mediaController, removeVideo, videoLayout, videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
