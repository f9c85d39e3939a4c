/*
 * Gives a typed reference to the single required custom view pager in the
 * content_milabx_weather_station_main_phone layout, with a RelativeLayout root. It has the same
 * fields and steps as the binding for content_milabx_weather_station_main, but it inflates and
 * reads the phone layout resource instead.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.CustomViewPager;

public final class ContentMilabxWeatherStationMainPhoneBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CustomViewPager viewPagerContent;

  private ContentMilabxWeatherStationMainPhoneBinding(@NonNull RelativeLayout rootView,
      @NonNull CustomViewPager viewPagerContent) {
    this.rootView = rootView;
    this.viewPagerContent = viewPagerContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMilabxWeatherStationMainPhoneBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMilabxWeatherStationMainPhoneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns this layout's root for bind; addView below needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.content_milabx_weather_station_main_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMilabxWeatherStationMainPhoneBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This layout has one required child, so a failed lookup always reports viewPager_Content.
      id = R.id.viewPager_Content;
      CustomViewPager viewPagerContent = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerContent == null) {
        break missingId;
      }

      // The root is cast only after the pager is found, so a missing pager always takes precedence
      // over a wrong root type.
      return new ContentMilabxWeatherStationMainPhoneBinding((RelativeLayout) rootView,
          viewPagerContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
