/*
 * Binds the acc_weather_station_view_body layout to typed fields: a LinearLayout root holding an
 * image, a relative layout, a settings icon and a text view. The inflate overloads inflate the
 * layout without attaching it and pass it to bind. bind finds the four children by ID in a fixed
 * order and returns a binding only when none is missing. Otherwise it throws a
 * NullPointerException that names the missing resource.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AccWeatherStationViewBodyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViewWheatherStation;

  @NonNull
  public final RelativeLayout layoutWheatherStation;

  @NonNull
  public final ImageView settingsIcon;

  @NonNull
  public final TextView textViewWheatherStation;

  /**
   * Reached only from bind, after each of the four views has been found, so every field is
   * non-null.
   */
  private AccWeatherStationViewBodyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageViewWheatherStation, @NonNull RelativeLayout layoutWheatherStation,
      @NonNull ImageView settingsIcon, @NonNull TextView textViewWheatherStation) {
    this.rootView = rootView;
    this.imageViewWheatherStation = imageViewWheatherStation;
    this.layoutWheatherStation = layoutWheatherStation;
    this.settingsIcon = settingsIcon;
    this.textViewWheatherStation = textViewWheatherStation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccWeatherStationViewBodyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing true for attachToParent with a null parent fails at addView. The inflater itself is
   * always told not to attach, so the view is added exactly once.
   */
  @NonNull
  public static AccWeatherStationViewBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.acc_weather_station_view_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a LinearLayout causes a ClassCastException when the binding is built.
   */
  @NonNull
  public static AccWeatherStationViewBodyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup leaves the block with id still set to the view just searched for. For
    // example, a missing settings_icon leaves id at R.id.settings_icon for the message below.
    missingId: {
      id = R.id.imageView_Wheather_Station;
      ImageView imageViewWheatherStation = ViewBindings.findChildViewById(rootView, id);
      if (imageViewWheatherStation == null) {
        break missingId;
      }

      id = R.id.layout_Wheather_Station;
      RelativeLayout layoutWheatherStation = ViewBindings.findChildViewById(rootView, id);
      if (layoutWheatherStation == null) {
        break missingId;
      }

      id = R.id.settings_icon;
      ImageView settingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingsIcon == null) {
        break missingId;
      }

      id = R.id.textView_Wheather_Station;
      TextView textViewWheatherStation = ViewBindings.findChildViewById(rootView, id);
      if (textViewWheatherStation == null) {
        break missingId;
      }

      return new AccWeatherStationViewBodyBinding((LinearLayout) rootView,
          imageViewWheatherStation, layoutWheatherStation, settingsIcon, textViewWheatherStation);
    }
    // Resolves the failing ID to its resource name so the exception identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
