/*
 * Wraps the dashboard layout, a FrameLayout holding one OrientationAwareRecyclerView, in a typed
 * holder so callers reach that child through a field instead of a lookup. Both inflate overloads
 * end in bind, which checks that the child exists and builds the holder. bind can also be used on
 * its own with a view already inflated from this layout.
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

public final class FragmentMilabxWeatherStationDashboardIphoneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OrientationAwareRecyclerView recyclerView;

  private FragmentMilabxWeatherStationDashboardIphoneBinding(@NonNull FrameLayout rootView,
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
  public static FragmentMilabxWeatherStationDashboardIphoneBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxWeatherStationDashboardIphoneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it, and attaching is left to
    // the next step, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_milabx_weather_station_dashboard_iphone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxWeatherStationDashboardIphoneBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      id = R.id.recyclerView;
      OrientationAwareRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout, and any other root type throws
      // ClassCastException here.
      return new FragmentMilabxWeatherStationDashboardIphoneBinding((FrameLayout) rootView,
          recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
