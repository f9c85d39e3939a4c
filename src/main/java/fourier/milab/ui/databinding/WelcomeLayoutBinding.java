/*
 * Wraps the welcome_layout: a RelativeLayout root with two image views, a progress bar, two text
 * views and three linear layouts. bind finds the eight children by id in a fixed order. None of
 * them is the root, so getRoot is the only handle on it. When a child is absent, bind throws a
 * NullPointerException naming the first absent id, so a partly filled binding is never returned.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class WelcomeLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivAnim;

  @NonNull
  public final ImageView ivDotsAnim;

  /**
   * Bound from R.id.llh_; the field name and the resource id differ by the trailing underscore, so
   * search the layout for llh_ to find this view.
   */
  @NonNull
  public final LinearLayout llh;

  @NonNull
  public final LinearLayout llvDownloadInfoContainer;

  @NonNull
  public final LinearLayout lytLogin;

  @NonNull
  public final ProgressBar progressBarActivityDownload;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView txtDownloadCount;

  private WelcomeLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivAnim,
      @NonNull ImageView ivDotsAnim, @NonNull LinearLayout llh,
      @NonNull LinearLayout llvDownloadInfoContainer, @NonNull LinearLayout lytLogin,
      @NonNull ProgressBar progressBarActivityDownload, @NonNull TextView textView1,
      @NonNull TextView txtDownloadCount) {
    this.rootView = rootView;
    this.ivAnim = ivAnim;
    this.ivDotsAnim = ivDotsAnim;
    this.llh = llh;
    this.llvDownloadInfoContainer = llvDownloadInfoContainer;
    this.lytLogin = lytLogin;
    this.progressBarActivityDownload = progressBarActivityDownload;
    this.textView1 = textView1;
    this.txtDownloadCount = txtDownloadCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; when attachToParent is true the root is added explicitly
    // afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.welcome_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id is written before each lookup, so breaking out leaves it holding the id that failed. For
    // example, if lytLogin is missing, id is R.id.lytLogin and the progress bar and both text
    // views are not looked up.
    missingId: {
      id = R.id.ivAnim;
      ImageView ivAnim = ViewBindings.findChildViewById(rootView, id);
      if (ivAnim == null) {
        break missingId;
      }

      id = R.id.ivDotsAnim;
      ImageView ivDotsAnim = ViewBindings.findChildViewById(rootView, id);
      if (ivDotsAnim == null) {
        break missingId;
      }

      // The lookup uses the resource id llh_ while the local and field are named llh.
      id = R.id.llh_;
      LinearLayout llh = ViewBindings.findChildViewById(rootView, id);
      if (llh == null) {
        break missingId;
      }

      id = R.id.llv_download_info_container;
      LinearLayout llvDownloadInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (llvDownloadInfoContainer == null) {
        break missingId;
      }

      id = R.id.lytLogin;
      LinearLayout lytLogin = ViewBindings.findChildViewById(rootView, id);
      if (lytLogin == null) {
        break missingId;
      }

      id = R.id.progressBar_activity_download;
      ProgressBar progressBarActivityDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressBarActivityDownload == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.txt_download_count;
      TextView txtDownloadCount = ViewBindings.findChildViewById(rootView, id);
      if (txtDownloadCount == null) {
        break missingId;
      }

      // Casting the root happens only after every child is found; a root of another class throws
      // ClassCastException here.
      return new WelcomeLayoutBinding((RelativeLayout) rootView, ivAnim, ivDotsAnim, llh,
          llvDownloadInfoContainer, lytLogin, progressBarActivityDownload, textView1,
          txtDownloadCount);
    }
    // Only reached through a break; the resource name of the failing id goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
