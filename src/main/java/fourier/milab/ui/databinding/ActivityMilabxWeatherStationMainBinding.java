/*
 * Binds the weather-station main screen: a DrawerLayout root holding a horizontal scroll view, ten
 * RelativeLayouts and nine ImageButtons, one layout and one button per reading except UVI, which
 * has a layout but no button. inflate builds the tree and passes the root to bind, which casts it
 * and then resolves the twenty children in a fixed order, buttons first, then layouts, then the
 * scroll view. Any single missing child aborts the whole bind with an exception naming it, so a
 * returned holder always has every field set.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ActivityMilabxWeatherStationMainBinding implements ViewBinding {
  /**
   * Holds the same object as drawerLayout, because bind passes the cast root for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Not looked up by id: it is the root itself, so it can never be the missing view.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * The nine buttons below pair by name with nine of the ten layouts; layoutUVI has no matching
   * button in this binding.
   */
  @NonNull
  public final ImageButton imageButtonDewPoint;

  @NonNull
  public final ImageButton imageButtonHeatIndex;

  @NonNull
  public final ImageButton imageButtonHumidity;

  @NonNull
  public final ImageButton imageButtonLight;

  @NonNull
  public final ImageButton imageButtonPressure;

  @NonNull
  public final ImageButton imageButtonRainCollector;

  @NonNull
  public final ImageButton imageButtonTemperature;

  @NonNull
  public final ImageButton imageButtonWindDirection;

  @NonNull
  public final ImageButton imageButtonWindSpeed;

  @NonNull
  public final RelativeLayout layoutDewPoint;

  @NonNull
  public final RelativeLayout layoutHeatIndex;

  @NonNull
  public final RelativeLayout layoutHumidity;

  @NonNull
  public final RelativeLayout layoutLight;

  @NonNull
  public final RelativeLayout layoutPressure;

  @NonNull
  public final RelativeLayout layoutRainCollector;

  @NonNull
  public final RelativeLayout layoutTemperature;

  /**
   * The one reading layout without an ImageButton partner, so pairing buttons with layouts by name
   * leaves it unmatched.
   */
  @NonNull
  public final RelativeLayout layoutUVI;

  @NonNull
  public final RelativeLayout layoutWindDirection;

  @NonNull
  public final RelativeLayout layoutWindSpeed;

  /**
   * Looked up last in bind, after every button and layout has been found.
   */
  @NonNull
  public final HorizontalScrollView scrollViewGuageList;

  /**
   * Private, taking twenty-two arguments in the same order as the fields; only bind calls it,
   * after every view has been found, which is why each field can be final and non-null.
   */
  private ActivityMilabxWeatherStationMainBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull ImageButton imageButtonDewPoint,
      @NonNull ImageButton imageButtonHeatIndex, @NonNull ImageButton imageButtonHumidity,
      @NonNull ImageButton imageButtonLight, @NonNull ImageButton imageButtonPressure,
      @NonNull ImageButton imageButtonRainCollector, @NonNull ImageButton imageButtonTemperature,
      @NonNull ImageButton imageButtonWindDirection, @NonNull ImageButton imageButtonWindSpeed,
      @NonNull RelativeLayout layoutDewPoint, @NonNull RelativeLayout layoutHeatIndex,
      @NonNull RelativeLayout layoutHumidity, @NonNull RelativeLayout layoutLight,
      @NonNull RelativeLayout layoutPressure, @NonNull RelativeLayout layoutRainCollector,
      @NonNull RelativeLayout layoutTemperature, @NonNull RelativeLayout layoutUVI,
      @NonNull RelativeLayout layoutWindDirection, @NonNull RelativeLayout layoutWindSpeed,
      @NonNull HorizontalScrollView scrollViewGuageList) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.imageButtonDewPoint = imageButtonDewPoint;
    this.imageButtonHeatIndex = imageButtonHeatIndex;
    this.imageButtonHumidity = imageButtonHumidity;
    this.imageButtonLight = imageButtonLight;
    this.imageButtonPressure = imageButtonPressure;
    this.imageButtonRainCollector = imageButtonRainCollector;
    this.imageButtonTemperature = imageButtonTemperature;
    this.imageButtonWindDirection = imageButtonWindDirection;
    this.imageButtonWindSpeed = imageButtonWindSpeed;
    this.layoutDewPoint = layoutDewPoint;
    this.layoutHeatIndex = layoutHeatIndex;
    this.layoutHumidity = layoutHumidity;
    this.layoutLight = layoutLight;
    this.layoutPressure = layoutPressure;
    this.layoutRainCollector = layoutRainCollector;
    this.layoutTemperature = layoutTemperature;
    this.layoutUVI = layoutUVI;
    this.layoutWindDirection = layoutWindDirection;
    this.layoutWindSpeed = layoutWindSpeed;
    this.scrollViewGuageList = scrollViewGuageList;
  }

  /**
   * Returns the DrawerLayout type rather than a plain View, so callers get drawer methods without
   * a cast.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxWeatherStationMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no parent-derived layout params and stays detached until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWeatherStationMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is done below, and attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_milabx_weather_station_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWeatherStationMainBinding bind(@NonNull View rootView) {
    // On a failed lookup, id still holds the view that was not found.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of the wrong type fails with ClassCastException
      // before any missing-id check; the result doubles as the drawerLayout field.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // Buttons are checked first, in field order; the first absent one decides which id the error
      // reports.
      id = R.id.imageButton_DewPoint;
      ImageButton imageButtonDewPoint = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonDewPoint == null) {
        break missingId;
      }

      id = R.id.imageButton_HeatIndex;
      ImageButton imageButtonHeatIndex = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonHeatIndex == null) {
        break missingId;
      }

      id = R.id.imageButton_Humidity;
      ImageButton imageButtonHumidity = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonHumidity == null) {
        break missingId;
      }

      id = R.id.imageButton_Light;
      ImageButton imageButtonLight = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonLight == null) {
        break missingId;
      }

      id = R.id.imageButton_Pressure;
      ImageButton imageButtonPressure = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonPressure == null) {
        break missingId;
      }

      id = R.id.imageButton_RainCollector;
      ImageButton imageButtonRainCollector = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonRainCollector == null) {
        break missingId;
      }

      id = R.id.imageButton_Temperature;
      ImageButton imageButtonTemperature = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonTemperature == null) {
        break missingId;
      }

      id = R.id.imageButton_WindDirection;
      ImageButton imageButtonWindDirection = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonWindDirection == null) {
        break missingId;
      }

      id = R.id.imageButton_WindSpeed;
      ImageButton imageButtonWindSpeed = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonWindSpeed == null) {
        break missingId;
      }

      // Layouts are checked only after all nine buttons exist, so a missing layout is reported
      // only when no button is missing.
      id = R.id.layout_DewPoint;
      RelativeLayout layoutDewPoint = ViewBindings.findChildViewById(rootView, id);
      if (layoutDewPoint == null) {
        break missingId;
      }

      id = R.id.layout_HeatIndex;
      RelativeLayout layoutHeatIndex = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeatIndex == null) {
        break missingId;
      }

      id = R.id.layout_Humidity;
      RelativeLayout layoutHumidity = ViewBindings.findChildViewById(rootView, id);
      if (layoutHumidity == null) {
        break missingId;
      }

      id = R.id.layout_Light;
      RelativeLayout layoutLight = ViewBindings.findChildViewById(rootView, id);
      if (layoutLight == null) {
        break missingId;
      }

      id = R.id.layout_Pressure;
      RelativeLayout layoutPressure = ViewBindings.findChildViewById(rootView, id);
      if (layoutPressure == null) {
        break missingId;
      }

      id = R.id.layout_RainCollector;
      RelativeLayout layoutRainCollector = ViewBindings.findChildViewById(rootView, id);
      if (layoutRainCollector == null) {
        break missingId;
      }

      id = R.id.layout_Temperature;
      RelativeLayout layoutTemperature = ViewBindings.findChildViewById(rootView, id);
      if (layoutTemperature == null) {
        break missingId;
      }

      // UVI is looked up here among the layouts even though no UVI button was checked above.
      id = R.id.layout_UVI;
      RelativeLayout layoutUVI = ViewBindings.findChildViewById(rootView, id);
      if (layoutUVI == null) {
        break missingId;
      }

      id = R.id.layout_WindDirection;
      RelativeLayout layoutWindDirection = ViewBindings.findChildViewById(rootView, id);
      if (layoutWindDirection == null) {
        break missingId;
      }

      id = R.id.layout_WindSpeed;
      RelativeLayout layoutWindSpeed = ViewBindings.findChildViewById(rootView, id);
      if (layoutWindSpeed == null) {
        break missingId;
      }

      // The scroll view is the last required child; reaching the return below means all twenty
      // lookups succeeded.
      id = R.id.scrollView_GuageList;
      HorizontalScrollView scrollViewGuageList = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewGuageList == null) {
        break missingId;
      }

      // rootView and drawerLayout receive the same object, so getRoot and the drawerLayout field
      // refer to one view.
      return new ActivityMilabxWeatherStationMainBinding((DrawerLayout) rootView, drawerLayout,
          imageButtonDewPoint, imageButtonHeatIndex, imageButtonHumidity, imageButtonLight,
          imageButtonPressure, imageButtonRainCollector, imageButtonTemperature,
          imageButtonWindDirection, imageButtonWindSpeed, layoutDewPoint, layoutHeatIndex,
          layoutHumidity, layoutLight, layoutPressure, layoutRainCollector, layoutTemperature,
          layoutUVI, layoutWindDirection, layoutWindSpeed, scrollViewGuageList);
    }
    // If a layout lacks both imageButton_Light and layout_UVI, the Light lookup fails first, id
    // stays at imageButton_Light, and the exception names only that resource; the UVI gap surfaces
    // only once Light is present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
