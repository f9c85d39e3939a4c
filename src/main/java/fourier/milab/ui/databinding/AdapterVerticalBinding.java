/*
 * Holds typed references to the eleven views of the adapter_vertical layout, whose root is a
 * RelativeLayout. Either inflate overload builds the view tree and hands it to bind. bind looks up
 * each view by id and stops at the first one it can't find, then throws. Otherwise it builds an
 * instance around the root and the found views. Nothing is shared between instances, and each one
 * holds the views of a single inflated tree.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AdapterVerticalBinding implements ViewBinding {
  /**
   * Top view of the tree; getRoot returns it so a caller can add it to a container or use it as
   * content.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton activityInfo;

  @NonNull
  public final RelativeLayout downloadProgressContainer;

  @NonNull
  public final ImageView imageViewDefault;

  @NonNull
  public final ImageView imageViewPending;

  @NonNull
  public final RelativeLayout layoutClickableArea;

  @NonNull
  public final RelativeLayout layoutImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressBarWaitDownloadStarted;

  @NonNull
  public final TextView textViewName;

  @NonNull
  public final TextView textViewStatus;

  @NonNull
  public final TextView textViewWarning;

  /**
   * Private, so bind is the only way to build one, and bind passes only non-null views found under
   * rootView.
   */
  private AdapterVerticalBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton activityInfo, @NonNull RelativeLayout downloadProgressContainer,
      @NonNull ImageView imageViewDefault, @NonNull ImageView imageViewPending,
      @NonNull RelativeLayout layoutClickableArea, @NonNull RelativeLayout layoutImage,
      @NonNull ProgressBar progressBar, @NonNull ProgressBar progressBarWaitDownloadStarted,
      @NonNull TextView textViewName, @NonNull TextView textViewStatus,
      @NonNull TextView textViewWarning) {
    this.rootView = rootView;
    this.activityInfo = activityInfo;
    this.downloadProgressContainer = downloadProgressContainer;
    this.imageViewDefault = imageViewDefault;
    this.imageViewPending = imageViewPending;
    this.layoutClickableArea = layoutClickableArea;
    this.layoutImage = layoutImage;
    this.progressBar = progressBar;
    this.progressBarWaitDownloadStarted = progressBarWaitDownloadStarted;
    this.textViewName = textViewName;
    this.textViewStatus = textViewStatus;
    this.textViewWarning = textViewWarning;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is not attached and gets no layout parameters from a
   * container; the caller must place getRoot() itself.
   */
  @NonNull
  public static AdapterVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, inflate returns the layout's own root rather than the parent,
    // which bind needs. The parent is still passed so the root gets layout parameters that fit it,
    // and the add happens by hand below.
    View root = inflater.inflate(R.layout.adapter_vertical, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional add, so if a view is missing the exception comes after the root
    // is already in parent.
    return bind(root);
  }

  /**
   * Checks the views in a fixed order and reports only the first missing one.
   */
  @NonNull
  public static AdapterVerticalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed. For
      // example, if activity_info and downloadProgressContainer are found but imageView_Default is
      // not, id ends as R.id.imageView_Default.
      id = R.id.activity_info;
      // findChildViewById searches the children of rootView and their descendants, never rootView
      // itself. It returns null when rootView is not a ViewGroup, which makes this first check
      // fail.
      ImageButton activityInfo = ViewBindings.findChildViewById(rootView, id);
      if (activityInfo == null) {
        break missingId;
      }

      id = R.id.downloadProgressContainer;
      RelativeLayout downloadProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressContainer == null) {
        break missingId;
      }

      id = R.id.imageView_Default;
      ImageView imageViewDefault = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDefault == null) {
        break missingId;
      }

      id = R.id.imageView_Pending;
      ImageView imageViewPending = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPending == null) {
        break missingId;
      }

      id = R.id.layout_ClickableArea;
      RelativeLayout layoutClickableArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutClickableArea == null) {
        break missingId;
      }

      id = R.id.layout_Image;
      RelativeLayout layoutImage = ViewBindings.findChildViewById(rootView, id);
      if (layoutImage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBar_WaitDownloadStarted;
      ProgressBar progressBarWaitDownloadStarted = ViewBindings.findChildViewById(rootView, id);
      if (progressBarWaitDownloadStarted == null) {
        break missingId;
      }

      id = R.id.textView_Name;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.textView_Status;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      id = R.id.textViewWarning;
      TextView textViewWarning = ViewBindings.findChildViewById(rootView, id);
      if (textViewWarning == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a RelativeLayout, even when
      // every child was found.
      return new AdapterVerticalBinding((RelativeLayout) rootView, activityInfo,
          downloadProgressContainer, imageViewDefault, imageViewPending, layoutClickableArea,
          layoutImage, progressBar, progressBarWaitDownloadStarted, textViewName, textViewStatus,
          textViewWarning);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name, for example
    // one ending in id/textView_Status, so the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException because the absent view would otherwise break the non-null
    // contract every field carries.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
