/*
 * Wraps the saved-experiments screen layout so callers reach its empty-state layout, experiment
 * list and empty-state text through typed final fields instead of repeated id lookups. Callers
 * either call inflate, which builds the view tree and hands its root to bind, or call bind on a
 * root they already hold. bind resolves the three children in order and either returns a complete
 * holder or throws, so a returned object never has a null field.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxSavedExperimentsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the layout's outer RelativeLayout so
   * callers need no cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layoutNoExperiments;

  @NonNull
  public final RecyclerView recyclerViewExperiments;

  @NonNull
  public final TextView textViewNoExperiments;

  private ActivityMilabxSavedExperimentsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutNoExperiments, @NonNull RecyclerView recyclerViewExperiments,
      @NonNull TextView textViewNoExperiments) {
    this.rootView = rootView;
    this.layoutNoExperiments = layoutNoExperiments;
    this.recyclerViewExperiments = recyclerViewExperiments;
    this.textViewNoExperiments = textViewNoExperiments;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxSavedExperimentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxSavedExperimentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params from it, but attaching is left
    // false and done by hand below; with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.activity_milabx_saved_experiments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxSavedExperimentsBinding bind(@NonNull View rootView) {
    // On a failed lookup, id still holds the view that was not found.
    int id;
    missingId: {
      id = R.id.layout_NoExperiments;
      RelativeLayout layoutNoExperiments = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoExperiments == null) {
        break missingId;
      }

      id = R.id.recyclerView_Experiments;
      RecyclerView recyclerViewExperiments = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewExperiments == null) {
        break missingId;
      }

      id = R.id.textView_NoExperiments;
      TextView textViewNoExperiments = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoExperiments == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a RelativeLayout, so bind
      // only fits views built from this layout.
      return new ActivityMilabxSavedExperimentsBinding((RelativeLayout) rootView,
          layoutNoExperiments, recyclerViewExperiments, textViewNoExperiments);
    }
    // Turns the numeric id into its resource name, for example the layout_NoExperiments entry when
    // that lookup failed, so the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
