/*
 * Binds the weather-station content layout, a CoordinatorLayout root holding a LinearLayout and a
 * Toolbar. inflate builds the tree and passes the root to bind, which finds the LinearLayout first
 * and the Toolbar second, returning a holder only when both exist. The phone binding in the same
 * package looks up the same two ids, so code using either binding reaches these views under the
 * same field names.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxWeatherStationContentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout layoutFakeModal;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMilabxWeatherStationContentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout layoutFakeModal, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.layoutFakeModal = layoutFakeModal;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxWeatherStationContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWeatherStationContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is done below, and attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_milabx_weather_station_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWeatherStationContentBinding bind(@NonNull View rootView) {
    // On a failed lookup, id still holds the view that was not found.
    int id;
    missingId: {
      id = R.id.layout_FakeModal;
      LinearLayout layoutFakeModal = ViewBindings.findChildViewById(rootView, id);
      if (layoutFakeModal == null) {
        break missingId;
      }

      // Reached only after the LinearLayout was found; if the toolbar is missing, id now holds
      // R.id.toolbar and the message names it.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CoordinatorLayout.
      return new ActivityMilabxWeatherStationContentBinding((CoordinatorLayout) rootView,
          layoutFakeModal, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
