/*
 * Binds the views of the weather station phone layout to typed final fields, so callers can reach
 * each view without repeated findViewById calls. Both inflate overloads end in bind, and bind can
 * also be called on a tree that is already inflated. bind looks up twenty-one required children by
 * id and stops at the first one that is absent, throwing an exception that names it. Because of
 * this, any instance it returns holds every field non-null. The root must be a DrawerLayout, and
 * the public drawerLayout field refers to that same root object.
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

import com.google.android.material.navigation.NavigationView;

import fourier.milab.ui.R;

public final class ActivityMilabxWeatherStationMainPhoneBinding implements ViewBinding {
  /**
   * Returned by getRoot. It holds the same DrawerLayout reference that the public drawerLayout
   * field exposes.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Taken from the root itself rather than looked up by id, so it is the very object getRoot()
   * returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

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
   * The only layout field with no image button of the same suffix. bind still requires it like
   * every other view.
   */
  @NonNull
  public final RelativeLayout layoutUVI;

  @NonNull
  public final RelativeLayout layoutWindDirection;

  @NonNull
  public final RelativeLayout layoutWindSpeed;

  @NonNull
  public final NavigationView leftNavView;

  @NonNull
  public final HorizontalScrollView scrollViewGuageList;

  private ActivityMilabxWeatherStationMainPhoneBinding(@NonNull DrawerLayout rootView,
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
      @NonNull NavigationView leftNavView, @NonNull HorizontalScrollView scrollViewGuageList) {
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
    this.leftNavView = leftNavView;
    this.scrollViewGuageList = scrollViewGuageList;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxWeatherStationMainPhoneBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater ignores the root element's layout_ attributes and leaves the
    // view detached, so the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWeatherStationMainPhoneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes attachToRoot false, even when a parent is given. The parent then only supplies
    // layout params, and inflate returns the layout's own root instead of the parent. bind depends
    // on that, because it casts this view to DrawerLayout.
    View root = inflater.inflate(R.layout.activity_milabx_weather_station_main_phone, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already inflated tree of this layout. Ids are checked in a fixed order, so only
   * the first missing one is ever reported, even if several are absent.
   */
  @NonNull
  public static ActivityMilabxWeatherStationMainPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the constructor call and falls through to the throw
    // below, with id still holding the id that failed.
    missingId: {
      // Throws ClassCastException before any lookup if the root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.imageButton_DewPoint;
      // findChildViewById searches the root's descendants, not the root itself. The result is cast
      // at this assignment, so a view that has this id but a different class throws
      // ClassCastException instead of giving null.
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

      // Example: if every earlier lookup succeeds and this one returns null, the break leaves id
      // equal to R.id.layout_UVI. The message below then ends with that id's name, and none of the
      // later lookups run.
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

      id = R.id.left_nav_view;
      NavigationView leftNavView = ViewBindings.findChildViewById(rootView, id);
      if (leftNavView == null) {
        break missingId;
      }

      id = R.id.scrollView_GuageList;
      HorizontalScrollView scrollViewGuageList = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewGuageList == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as drawerLayout, because both fields refer to
      // the same view.
      return new ActivityMilabxWeatherStationMainPhoneBinding((DrawerLayout) rootView, drawerLayout,
          imageButtonDewPoint, imageButtonHeatIndex, imageButtonHumidity, imageButtonLight,
          imageButtonPressure, imageButtonRainCollector, imageButtonTemperature,
          imageButtonWindDirection, imageButtonWindSpeed, layoutDewPoint, layoutHeatIndex,
          layoutHumidity, layoutLight, layoutPressure, layoutRainCollector, layoutTemperature,
          layoutUVI, layoutWindDirection, layoutWindSpeed, leftNavView, scrollViewGuageList);
    }
    // getResourceName turns the numeric id into its full name in package:type/entry form, so the
    // message shows a readable name such as one ending in id/layout_UVI rather than a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a layout that lacks a required view fails at bind time, never later as a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
