/*
 * Binds the fragment_milabx_multi_charts layout, a RelativeLayout root holding a FrameLayout and a
 * PagerSlidingTabStrip, both found by id. inflate creates the root, optionally attaches it to
 * parent, and passes it to bind. bind returns the binding only when both children exist.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.milab.ui.R;

public final class FragmentMilabxMultiChartsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout chartFragmentContainer;

  @NonNull
  public final PagerSlidingTabStrip chartMenuNavigation;

  private FragmentMilabxMultiChartsBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout chartFragmentContainer,
      @NonNull PagerSlidingTabStrip chartMenuNavigation) {
    this.rootView = rootView;
    this.chartFragmentContainer = chartFragmentContainer;
    this.chartMenuNavigation = chartMenuNavigation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxMultiChartsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxMultiChartsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so inflate returns the RelativeLayout root that bind
    // casts.
    View root = inflater.inflate(R.layout.fragment_milabx_multi_charts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxMultiChartsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The two lookups run in order: if chart_fragment_container is absent, chart_menu_navigation
    // is never searched and the message names chart_fragment_container.
    missingId: {
      id = R.id.chart_fragment_container;
      FrameLayout chartFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (chartFragmentContainer == null) {
        break missingId;
      }

      id = R.id.chart_menu_navigation;
      // The assigned type sets the cast, so a child with this id of another class throws
      // ClassCastException here.
      PagerSlidingTabStrip chartMenuNavigation = ViewBindings.findChildViewById(rootView, id);
      if (chartMenuNavigation == null) {
        break missingId;
      }

      return new FragmentMilabxMultiChartsBinding((RelativeLayout) rootView,
          chartFragmentContainer, chartMenuNavigation);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
