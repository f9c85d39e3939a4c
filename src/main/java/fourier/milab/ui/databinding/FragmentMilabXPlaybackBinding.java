/*
 * Binds the fragment_milab_x_playback layout, a ConstraintLayout root with an ImageButton, a
 * UniversalMediaController, a FrameLayout and a UniversalVideoView, each found by id under the
 * root. inflate builds the root and optionally attaches it. bind then resolves the four children
 * in order and throws on the first one absent.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.video.UniversalMediaController;
import fourier.libui.video.UniversalVideoView;
import fourier.milab.ui.R;

public final class FragmentMilabXPlaybackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imageButtonSync;

  @NonNull
  public final UniversalMediaController mediaController;

  /**
   * videoLayout and videoView are each found from the root on their own; nothing here checks
   * whether one sits inside the other.
   */
  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final UniversalVideoView videoView;

  private FragmentMilabXPlaybackBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imageButtonSync,
      @NonNull UniversalMediaController mediaController, @NonNull FrameLayout videoLayout,
      @NonNull UniversalVideoView videoView) {
    this.rootView = rootView;
    this.imageButtonSync = imageButtonSync;
    this.mediaController = mediaController;
    this.videoLayout = videoLayout;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabXPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabXPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the ConstraintLayout root, not parent; parent must be non-null if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_milab_x_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabXPlaybackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so after a break it identifies the one view that was
    // not found.
    missingId: {
      id = R.id.imageButton_Sync;
      ImageButton imageButtonSync = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSync == null) {
        break missingId;
      }

      id = R.id.media_controller;
      // A child with this id that is not a UniversalMediaController throws ClassCastException at
      // this assignment instead of breaking to the missing-id path.
      UniversalMediaController mediaController = ViewBindings.findChildViewById(rootView, id);
      if (mediaController == null) {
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

      // The cast of rootView is not covered by the missing-id path, so a root of another type
      // throws ClassCastException here.
      return new FragmentMilabXPlaybackBinding((ConstraintLayout) rootView, imageButtonSync,
          mediaController, videoLayout, videoView);
    }
    // Example: with video_layout absent, imageButton_Sync and media_controller are found, id holds
    // R.id.video_layout, and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
