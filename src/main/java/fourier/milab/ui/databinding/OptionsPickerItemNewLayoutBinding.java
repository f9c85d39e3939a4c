/*
 * Binds the options_picker_item_new_layout layout, which pairs each of three title text views with
 * a NiceSpinner for its value and adds a title panel, all inside a LinearLayout root. inflate
 * builds the tree and hands its root to bind. bind checks the seven children in the order title,
 * value, title, value and so on, then the panel. The first absent child stops the lookup and
 * raises NullPointerException with its resource name; otherwise every field is set and non-null.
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

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class OptionsPickerItemNewLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView options1Title;

  /**
   * Value picker paired with options1Title; the same pairing holds for the second and third title
   * and spinner.
   */
  @NonNull
  public final NiceSpinner options1Value;

  @NonNull
  public final TextView options2Title;

  @NonNull
  public final NiceSpinner options2Value;

  @NonNull
  public final TextView options3Title;

  @NonNull
  public final NiceSpinner options3Value;

  @NonNull
  public final LinearLayout titlePanel;

  private OptionsPickerItemNewLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView options1Title, @NonNull NiceSpinner options1Value,
      @NonNull TextView options2Title, @NonNull NiceSpinner options2Value,
      @NonNull TextView options3Title, @NonNull NiceSpinner options3Value,
      @NonNull LinearLayout titlePanel) {
    this.rootView = rootView;
    this.options1Title = options1Title;
    this.options1Value = options1Value;
    this.options2Title = options2Title;
    this.options2Value = options2Value;
    this.options3Title = options3Title;
    this.options3Value = options3Value;
    this.titlePanel = titlePanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsPickerItemNewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent, so the caller must add the root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsPickerItemNewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any parent given serves only for layout params at this point. Attaching waits for the flag
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.options_picker_item_new_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsPickerItemNewLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.options1Title;
      TextView options1Title = ViewBindings.findChildViewById(rootView, id);
      if (options1Title == null) {
        break missingId;
      }

      id = R.id.options1Value;
      // Titles and values interleave in the lookup order. So with options1Value missing, the break
      // fires here before any option 2 view is checked, and the message names options1Value.
      NiceSpinner options1Value = ViewBindings.findChildViewById(rootView, id);
      if (options1Value == null) {
        break missingId;
      }

      id = R.id.options2Title;
      TextView options2Title = ViewBindings.findChildViewById(rootView, id);
      if (options2Title == null) {
        break missingId;
      }

      id = R.id.options2Value;
      NiceSpinner options2Value = ViewBindings.findChildViewById(rootView, id);
      if (options2Value == null) {
        break missingId;
      }

      id = R.id.options3Title;
      TextView options3Title = ViewBindings.findChildViewById(rootView, id);
      if (options3Title == null) {
        break missingId;
      }

      id = R.id.options3Value;
      NiceSpinner options3Value = ViewBindings.findChildViewById(rootView, id);
      if (options3Value == null) {
        break missingId;
      }

      id = R.id.title_panel;
      LinearLayout titlePanel = ViewBindings.findChildViewById(rootView, id);
      // title_panel is looked up last; reaching this check means all six title and value views
      // were found.
      if (titlePanel == null) {
        break missingId;
      }

      return new OptionsPickerItemNewLayoutBinding((LinearLayout) rootView, options1Title,
          options1Value, options2Title, options2Value, options3Title, options3Value, titlePanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
