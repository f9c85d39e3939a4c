/*
 * Binds the options_picker_item_layout layout: a LinearLayout root with three option title text
 * views and a title panel. inflate creates the tree and passes the root to bind. bind looks up
 * each of the four children in turn, breaks out at the first one not found, and otherwise wraps
 * them in a new instance. Since all four are required, a returned binding never holds null fields.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class OptionsPickerItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView options1Title;

  @NonNull
  public final TextView options2Title;

  @NonNull
  public final TextView options3Title;

  @NonNull
  public final LinearLayout titlePanel;

  private OptionsPickerItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView options1Title, @NonNull TextView options2Title,
      @NonNull TextView options3Title, @NonNull LinearLayout titlePanel) {
    this.rootView = rootView;
    this.options1Title = options1Title;
    this.options2Title = options2Title;
    this.options3Title = options3Title;
    this.titlePanel = titlePanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsPickerItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Used when no container is known; the root comes back detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsPickerItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.options_picker_item_layout, parent, false);
    // Only this branch attaches the root. A null parent with attachToParent true throws
    // NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsPickerItemLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.options1Title;
      TextView options1Title = ViewBindings.findChildViewById(rootView, id);
      // Lookups run in field order, so if both options1Title and title_panel are missing, only
      // options1Title is reported because the break happens at the first failure.
      if (options1Title == null) {
        break missingId;
      }

      id = R.id.options2Title;
      TextView options2Title = ViewBindings.findChildViewById(rootView, id);
      if (options2Title == null) {
        break missingId;
      }

      id = R.id.options3Title;
      TextView options3Title = ViewBindings.findChildViewById(rootView, id);
      if (options3Title == null) {
        break missingId;
      }

      id = R.id.title_panel;
      LinearLayout titlePanel = ViewBindings.findChildViewById(rootView, id);
      if (titlePanel == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new OptionsPickerItemLayoutBinding((LinearLayout) rootView, options1Title,
          options2Title, options3Title, titlePanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
