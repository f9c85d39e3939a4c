/*
 * Wraps the views of the item_notification_view layout so callers reach a cancel button, a text
 * view and a progress bar through typed fields instead of repeated lookups. Either inflate
 * overload creates the view tree and hands it to bind; bind can also wrap a tree inflated
 * elsewhere. bind finds each required child, casts the root and builds an immutable holder, and a
 * missing child stops construction with an exception naming its resource ID.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ItemNotificationViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cancelNotification;

  /**
   * Same object as rootView: bind casts the root itself into this field instead of looking it up
   * among the children.
   */
  @NonNull
  public final LinearLayout notificationLayout;

  @NonNull
  public final TextView notificationsTv;

  @NonNull
  public final ProgressBar shareProgressBar;

  private ItemNotificationViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cancelNotification, @NonNull LinearLayout notificationLayout,
      @NonNull TextView notificationsTv, @NonNull ProgressBar shareProgressBar) {
    this.rootView = rootView;
    this.cancelNotification = cancelNotification;
    this.notificationLayout = notificationLayout;
    this.notificationsTv = notificationsTv;
    this.shareProgressBar = shareProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotificationViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotificationViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater take layout parameters from it without
    // attaching; attaching happens on the next line, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.item_notification_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotificationViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so after any break the variable names the
    // absent child; with no share_progress_bar, for example, id still holds
    // R.id.share_progress_bar when the message is built.
    missingId: {
      id = R.id.cancel_notification;
      ImageButton cancelNotification = ViewBindings.findChildViewById(rootView, id);
      if (cancelNotification == null) {
        break missingId;
      }

      // No lookup here; the cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout notificationLayout = (LinearLayout) rootView;

      id = R.id.notifications_tv;
      TextView notificationsTv = ViewBindings.findChildViewById(rootView, id);
      if (notificationsTv == null) {
        break missingId;
      }

      id = R.id.share_progress_bar;
      ProgressBar shareProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (shareProgressBar == null) {
        break missingId;
      }

      return new ItemNotificationViewBinding((LinearLayout) rootView, cancelNotification,
          notificationLayout, notificationsTv, shareProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
