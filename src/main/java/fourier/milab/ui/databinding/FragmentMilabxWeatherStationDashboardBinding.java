/*
 * Binds the weather station dashboard layout, a FrameLayout root with one
 * OrientationAwareRecyclerView, so callers reach the list through recyclerView and the root
 * through getRoot. inflate loads the layout and passes its root to bind. bind throws
 * NullPointerException naming the id if the recycler is absent, so no instance exists without it.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.pagersnap.OrientationAwareRecyclerView;
import fourier.milab.ui.R;

public final class FragmentMilabxWeatherStationDashboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OrientationAwareRecyclerView recyclerView;

  private FragmentMilabxWeatherStationDashboardBinding(@NonNull FrameLayout rootView,
      @NonNull OrientationAwareRecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxWeatherStationDashboardBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxWeatherStationDashboardBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then calls addView, so root stays the layout root rather than the
    // parent. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_milabx_weather_station_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxWeatherStationDashboardBinding bind(@NonNull View rootView) {
    // Reports the id of the child view if it is missing.
    int id;
    missingId: {
      id = R.id.recyclerView;
      OrientationAwareRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new FragmentMilabxWeatherStationDashboardBinding((FrameLayout) rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
