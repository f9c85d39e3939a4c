/*
 * Gives typed access to the twelve views of the adapter layout, rooted in a RelativeLayout: an
 * info button, image and name containers, default and pending images, two progress bars, a
 * download progress container and three text views. Both inflate overloads funnel into bind, which
 * finds each view by id under the given root and builds the binding only when all twelve are
 * present. The fields are final and set once in the private constructor, so a binding stays tied
 * to the view tree it was made from; another root needs its own call to bind.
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

public final class AdapterBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, typed as RelativeLayout so callers need no cast.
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
  public final RelativeLayout layoutName;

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

  private AdapterBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton activityInfo,
      @NonNull RelativeLayout downloadProgressContainer, @NonNull ImageView imageViewDefault,
      @NonNull ImageView imageViewPending, @NonNull RelativeLayout layoutClickableArea,
      @NonNull RelativeLayout layoutImage, @NonNull RelativeLayout layoutName,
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
    this.layoutName = layoutName;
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

  @NonNull
  public static AdapterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent while keeping attach false lets LayoutInflater build layout params for the
    // root from the parent, yet leaves the adding to the step below, so bind receives the layout
    // root rather than the parent.
    View root = inflater.inflate(R.layout.adapter, parent, false);
    // With attachToParent true, parent must be non-null or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labelled block lets any failed lookup skip the constructor call and fall through to the
    // throw below with id still set to that lookup's id; for example, if textView_Status and
    // textViewWarning are both absent, id holds textView_Status when the break runs.
    missingId: {
      id = R.id.activity_info;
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

      id = R.id.layout_Name;
      RelativeLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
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

      // Reached only when all twelve lookups succeeded; the cast throws ClassCastException if the
      // root given to bind is not a RelativeLayout.
      return new AdapterBinding((RelativeLayout) rootView, activityInfo, downloadProgressContainer,
          imageViewDefault, imageViewPending, layoutClickableArea, layoutImage, layoutName,
          progressBar, progressBarWaitDownloadStarted, textViewName, textViewStatus,
          textViewWarning);
    }
    // getResourceName turns the numeric id into its full resource name, in the form
    // package:type/entry, so the message names the missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
