/*
 * Binds the toolbar_saved_experiments layout, whose root must be a Toolbar, exposing a ProgressBar
 * and a TextView found under it along with the root. inflate creates the tree and passes it to
 * bind. bind checks progressBar_Value and then textView_Value, and throws naming the first id it
 * cannot find.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

/**
 * ViewBinding for R.layout.toolbar_saved_experiments views.
 */
public final class ToolbarSavedExperimentsBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ProgressBar progressBarValue;

  @NonNull
  public final TextView textViewValue;

  /**
   * Same object as rootView: bind fills it with the root cast to Toolbar rather than looking up a
   * child.
   */
  @NonNull
  public final Toolbar toolbarSavedExperiments;

  private ToolbarSavedExperimentsBinding(@NonNull Toolbar rootView,
      @NonNull ProgressBar progressBarValue, @NonNull TextView textViewValue,
      @NonNull Toolbar toolbarSavedExperiments) {
    this.rootView = rootView;
    this.progressBarValue = progressBarValue;
    this.textViewValue = textViewValue;
    this.toolbarSavedExperiments = toolbarSavedExperiments;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarSavedExperimentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree without a parent, so it has no container layout params and stays unattached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarSavedExperimentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attaching happens below, and when attachToParent
    // is true, parent must be non-null.
    View root = inflater.inflate(R.layout.toolbar_saved_experiments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarSavedExperimentsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so a break leaves it naming the missing view; if both children
    // are absent, progressBar_Value is reported because it is checked first.
    missingId: {
      id = R.id.progressBar_Value;
      ProgressBar progressBarValue = ViewBindings.findChildViewById(rootView, id);
      if (progressBarValue == null) {
        break missingId;
      }

      id = R.id.textView_Value;
      TextView textViewValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewValue == null) {
        break missingId;
      }

      // Runs only after both children are found and throws ClassCastException for a root that is
      // not a Toolbar.
      Toolbar toolbarSavedExperiments = (Toolbar) rootView;

      return new ToolbarSavedExperimentsBinding((Toolbar) rootView, progressBarValue, textViewValue,
          toolbarSavedExperiments);
    }
    // Reached only by a break; the int id is turned into its resource name so the message names
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
