/*
 * Binds the acc_weather_station_view_header layout, exposing its RelativeLayout root both as
 * getRoot and as accordionView, plus the header_txt text view. inflate inflates the layout
 * unattached and calls bind. bind casts the root and looks up the single child, and throws a
 * NullPointerException naming the ID when the child is not there.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AccWeatherStationViewHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout accordionView;

  @NonNull
  public final TextView headerTxt;

  private AccWeatherStationViewHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout accordionView, @NonNull TextView headerTxt) {
    this.rootView = rootView;
    this.accordionView = accordionView;
    this.headerTxt = headerTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccWeatherStationViewHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is added to parent only when attachToParent is true, and parent must then be
   * non-null.
   */
  @NonNull
  public static AccWeatherStationViewHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.acc_weather_station_view_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to RelativeLayout once for accordionView and again for rootView, so both
   * fields point to the same view. A different root type throws ClassCastException.
   */
  @NonNull
  public static AccWeatherStationViewHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    RelativeLayout accordionView = (RelativeLayout) rootView;

    int id;
    // header_txt is the only required child, so a failed lookup here always reports that ID.
    missingId: {
      id = R.id.header_txt;
      TextView headerTxt = ViewBindings.findChildViewById(rootView, id);
      if (headerTxt == null) {
        break missingId;
      }

      return new AccWeatherStationViewHeaderBinding((RelativeLayout) rootView, accordionView,
          headerTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
