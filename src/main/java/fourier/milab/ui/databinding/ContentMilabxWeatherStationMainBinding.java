/*
 * Gives a typed reference to the single required child of the content_milabx_weather_station_main
 * layout, a custom view pager, with a RelativeLayout as the root. Both inflate methods pass the
 * new root to bind, which finds the pager or else throws a NullPointerException naming its ID.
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

public final class ContentMilabxWeatherStationMainBinding implements ViewBinding {
  /**
   * This field is typed as RelativeLayout because bind casts the given view; a root of another
   * type throws ClassCastException when bind returns.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CustomViewPager viewPagerContent;

  private ContentMilabxWeatherStationMainBinding(@NonNull RelativeLayout rootView,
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
  public static ContentMilabxWeatherStationMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMilabxWeatherStationMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the layout's own root for bind; a true attachToParent then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.content_milabx_weather_station_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMilabxWeatherStationMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only lookup, so any exception thrown below always names viewPager_Content.
      id = R.id.viewPager_Content;
      CustomViewPager viewPagerContent = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerContent == null) {
        break missingId;
      }

      // The cast happens only after the pager is found, so a missing pager is reported before a
      // wrong root type.
      return new ContentMilabxWeatherStationMainBinding((RelativeLayout) rootView,
          viewPagerContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
