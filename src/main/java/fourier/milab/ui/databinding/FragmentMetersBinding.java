/*
 * Binds the fragment_meters layout: a ScrollView root holding four MiLABXMeterSettingsPopupView
 * views, four LinearLayout meter views and a metersLayout LinearLayout, all found by id under the
 * root. inflate builds the view tree and may attach it to parent. bind then resolves the nine
 * children in a fixed order and builds the binding only if every one is present.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;
import fourier.milab.ui.quickstart.views.MiLABXMeterSettingsPopupView;

public final class FragmentMetersBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * All fields are final and set once by the private constructor, so a binding always refers to
   * the tree it was made from; a newly inflated tree needs a new binding.
   */
  @NonNull
  public final MiLABXMeterSettingsPopupView meterSettingsView1;

  @NonNull
  public final MiLABXMeterSettingsPopupView meterSettingsView2;

  @NonNull
  public final MiLABXMeterSettingsPopupView meterSettingsView3;

  @NonNull
  public final MiLABXMeterSettingsPopupView meterSettingsView4;

  @NonNull
  public final LinearLayout meterView1;

  @NonNull
  public final LinearLayout meterView2;

  @NonNull
  public final LinearLayout meterView3;

  @NonNull
  public final LinearLayout meterView4;

  @NonNull
  public final LinearLayout metersLayout;

  private FragmentMetersBinding(@NonNull ScrollView rootView,
      @NonNull MiLABXMeterSettingsPopupView meterSettingsView1,
      @NonNull MiLABXMeterSettingsPopupView meterSettingsView2,
      @NonNull MiLABXMeterSettingsPopupView meterSettingsView3,
      @NonNull MiLABXMeterSettingsPopupView meterSettingsView4, @NonNull LinearLayout meterView1,
      @NonNull LinearLayout meterView2, @NonNull LinearLayout meterView3,
      @NonNull LinearLayout meterView4, @NonNull LinearLayout metersLayout) {
    this.rootView = rootView;
    this.meterSettingsView1 = meterSettingsView1;
    this.meterSettingsView2 = meterSettingsView2;
    this.meterSettingsView3 = meterSettingsView3;
    this.meterSettingsView4 = meterSettingsView4;
    this.meterView1 = meterView1;
    this.meterView2 = meterView2;
    this.meterView3 = meterView3;
    this.meterView4 = meterView4;
    this.metersLayout = metersLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMetersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMetersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the ScrollView itself is returned, which bind needs for its cast;
    // when attachToParent is true the root is added to parent afterwards, so parent must not be
    // null then.
    View root = inflater.inflate(R.layout.fragment_meters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMetersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in declaration order and stop at the first null: the four settings views, then
    // the four meter views, then metersLayout. id is updated before each lookup so that after a
    // break it names the failing view.
    missingId: {
      id = R.id.meter_settings_view_1;
      // The lookup searches beneath rootView, and the declared type comes from the assignment, so
      // a view with this id of another class fails with ClassCastException instead of breaking
      // out.
      MiLABXMeterSettingsPopupView meterSettingsView1 = ViewBindings.findChildViewById(rootView, id);
      if (meterSettingsView1 == null) {
        break missingId;
      }

      id = R.id.meter_settings_view_2;
      MiLABXMeterSettingsPopupView meterSettingsView2 = ViewBindings.findChildViewById(rootView, id);
      if (meterSettingsView2 == null) {
        break missingId;
      }

      id = R.id.meter_settings_view_3;
      MiLABXMeterSettingsPopupView meterSettingsView3 = ViewBindings.findChildViewById(rootView, id);
      if (meterSettingsView3 == null) {
        break missingId;
      }

      id = R.id.meter_settings_view_4;
      MiLABXMeterSettingsPopupView meterSettingsView4 = ViewBindings.findChildViewById(rootView, id);
      if (meterSettingsView4 == null) {
        break missingId;
      }

      id = R.id.meter_view_1;
      LinearLayout meterView1 = ViewBindings.findChildViewById(rootView, id);
      if (meterView1 == null) {
        break missingId;
      }

      id = R.id.meter_view_2;
      LinearLayout meterView2 = ViewBindings.findChildViewById(rootView, id);
      if (meterView2 == null) {
        break missingId;
      }

      id = R.id.meter_view_3;
      LinearLayout meterView3 = ViewBindings.findChildViewById(rootView, id);
      if (meterView3 == null) {
        break missingId;
      }

      id = R.id.meter_view_4;
      LinearLayout meterView4 = ViewBindings.findChildViewById(rootView, id);
      if (meterView4 == null) {
        break missingId;
      }

      id = R.id.meters_layout;
      LinearLayout metersLayout = ViewBindings.findChildViewById(rootView, id);
      if (metersLayout == null) {
        break missingId;
      }

      // Only reached once all nine views are found; rootView is cast here, so a root that is not a
      // ScrollView still fails even though every child was found.
      return new FragmentMetersBinding((ScrollView) rootView, meterSettingsView1,
          meterSettingsView2, meterSettingsView3, meterSettingsView4, meterView1, meterView2,
          meterView3, meterView4, metersLayout);
    }
    // Example: if meter_view_3 is missing, six lookups succeed, id stays R.id.meter_view_3, and
    // the exception message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
