/*
 * Binds the phone form of the weather-station content layout, a CoordinatorLayout root with a
 * LinearLayout and a Toolbar. It uses the same ids and field names as the non-phone binding and
 * only inflates a different layout resource, so both can be read the same way once bound. bind
 * checks the two children in order and throws on the first missing one instead of returning a
 * partly filled holder.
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

public final class ActivityMilabxWeatherStationContentPhoneBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout layoutFakeModal;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMilabxWeatherStationContentPhoneBinding(@NonNull CoordinatorLayout rootView,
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
  public static ActivityMilabxWeatherStationContentPhoneBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWeatherStationContentPhoneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The phone layout resource is inflated against the parent for layout params without being
    // attached; attaching happens below, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_milabx_weather_station_content_phone, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWeatherStationContentPhoneBinding bind(@NonNull View rootView) {
    // On a failed lookup, id still holds the view that was not found.
    int id;
    missingId: {
      // Checked before the toolbar, so if both are missing the error names layout_FakeModal.
      id = R.id.layout_FakeModal;
      LinearLayout layoutFakeModal = ViewBindings.findChildViewById(rootView, id);
      if (layoutFakeModal == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CoordinatorLayout.
      return new ActivityMilabxWeatherStationContentPhoneBinding((CoordinatorLayout) rootView,
          layoutFakeModal, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
