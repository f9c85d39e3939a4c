/*
 * Binds a settings row with a CardView root to its CircleCheckBox, icon image and title text.
 * inflate creates the layout and delegates to bind, which resolves the three children in a fixed
 * order and builds the holder only when all are present. Otherwise it throws, naming the first
 * absent id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.milab.ui.R;

public final class SettingsBooleanItemLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CircleCheckBox checkbox;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  private SettingsBooleanItemLayoutBinding(@NonNull CardView rootView,
      @NonNull CircleCheckBox checkbox, @NonNull ImageView icon, @NonNull TextView title) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBooleanItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBooleanItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_boolean_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBooleanItemLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The checked order is checkbox, icon, title, and the first break wins: a layout lacking both
    // icon and title is reported as missing icon.
    missingId: {
      id = R.id.checkbox;
      CircleCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a CardView for this cast to succeed.
      return new SettingsBooleanItemLayoutBinding((CardView) rootView, checkbox, icon, title);
    }
    // getResourceName turns the int id into a readable name for the message; the exception type is
    // NullPointerException for any missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
