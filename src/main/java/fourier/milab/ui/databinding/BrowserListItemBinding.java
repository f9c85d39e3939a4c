/*
 * Binds the browser_list_item tree, a RelativeLayout root holding an icon ImageView and three
 * TextViews, to typed fields. inflate creates the tree and passes it to bind. bind looks up the
 * four views in a fixed order and throws naming the first missing one, or else builds an instance
 * around the root and views. Each call makes a fresh instance tied to one inflated tree.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class BrowserListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView browserItemIcon;

  @NonNull
  public final TextView browserItemInfo;

  @NonNull
  public final TextView browserItemText;

  @NonNull
  public final TextView browserItemfileSize;

  private BrowserListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView browserItemIcon, @NonNull TextView browserItemInfo,
      @NonNull TextView browserItemText, @NonNull TextView browserItemfileSize) {
    this.rootView = rootView;
    this.browserItemIcon = browserItemIcon;
    this.browserItemInfo = browserItemInfo;
    this.browserItemText = browserItemText;
    this.browserItemfileSize = browserItemfileSize;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowserListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout parameters and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowserListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so inflate returns the item root, not parent. parent, when given, only
    // shapes layout parameters, and attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.browser_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowserListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order is icon, info, text, fileSize, and id is set before each lookup, so if info and
      // fileSize are both missing the error names browserItemInfo.
      id = R.id.browserItemIcon;
      // Searches below rootView only, never the root itself, and finds nothing if the root is not
      // a ViewGroup.
      ImageView browserItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (browserItemIcon == null) {
        break missingId;
      }

      id = R.id.browserItemInfo;
      TextView browserItemInfo = ViewBindings.findChildViewById(rootView, id);
      if (browserItemInfo == null) {
        break missingId;
      }

      id = R.id.browserItemText;
      TextView browserItemText = ViewBindings.findChildViewById(rootView, id);
      if (browserItemText == null) {
        break missingId;
      }

      id = R.id.browserItemfileSize;
      TextView browserItemfileSize = ViewBindings.findChildViewById(rootView, id);
      if (browserItemfileSize == null) {
        break missingId;
      }

      // ClassCastException if the root is not a RelativeLayout.
      return new BrowserListItemBinding((RelativeLayout) rootView, browserItemIcon, browserItemInfo,
          browserItemText, browserItemfileSize);
    }
    // The message shows the failed id as a package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
