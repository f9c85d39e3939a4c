/*
 * Binds the table layout, a RelativeLayout root with a TableFixHeaders table and a no-data
 * TextView, to typed fields. inflate turns the layout into views and hands the root to bind. bind
 * looks up each child in a fixed order and stops at the first one that is absent.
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

import fourier.libui.tableview.TableFixHeaders;
import fourier.milab.ui.R;

public final class FragmentMilabxWeatherStationTableBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TableFixHeaders table;

  @NonNull
  public final TextView textViewNoData;

  private FragmentMilabxWeatherStationTableBinding(@NonNull RelativeLayout rootView,
      @NonNull TableFixHeaders table, @NonNull TextView textViewNoData) {
    this.rootView = rootView;
    this.table = table;
    this.textViewNoData = textViewNoData;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxWeatherStationTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxWeatherStationTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the root take layout params from parent, and any
    // attaching asked for happens below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_milabx_weather_station_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxWeatherStationTableBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      id = R.id.table;
      TableFixHeaders table = ViewBindings.findChildViewById(rootView, id);
      if (table == null) {
        break missingId;
      }

      // This check runs after the table's, so if both views are absent the exception names table,
      // not textView_NoData.
      id = R.id.textView_NoData;
      TextView textViewNoData = ViewBindings.findChildViewById(rootView, id);
      if (textViewNoData == null) {
        break missingId;
      }

      return new FragmentMilabxWeatherStationTableBinding((RelativeLayout) rootView, table,
          textViewNoData);
    }
    // Turns the id left by the break into its full resource name, so the message reads "Missing
    // required view with ID: " followed by a name ending in id/table, for example.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
