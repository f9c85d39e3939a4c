/*
 * Gives typed, final references to the views of the content_milabx_common_main layout, with a
 * RelativeLayout as the root. Both inflate methods create the tree and pass its root to bind. bind
 * finds thirteen required children by ID: eight image buttons, two linear layouts, a horizontal
 * scroll view, a tab strip and a custom view pager. It then builds the instance through the
 * private constructor. Since that constructor receives only views that were found, every public
 * field of an instance is non-null.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.milab.ui.R;
import fourier.milab.ui.utils.CustomViewPager;

public final class ContentMilabxCommonMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageButtonCamera;

  @NonNull
  public final ImageButton imageButtonChartView;

  @NonNull
  public final ImageButton imageButtonGpsView;

  @NonNull
  public final ImageButton imageButtonMetersView;

  @NonNull
  public final ImageButton imageButtonNotesView;

  @NonNull
  public final ImageButton imageButtonPdfView;

  @NonNull
  public final ImageButton imageButtonSlider;

  @NonNull
  public final ImageButton imageButtonTableView;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final LinearLayout layoutExperimentViews;

  /**
   * The horizontal scroll view and the tab strip are found as two separate children; bind does not
   * link them to each other or to the view pager.
   */
  @NonNull
  public final HorizontalScrollView stripViewContent;

  @NonNull
  public final PagerSlidingTabStrip tabsViewContent;

  @NonNull
  public final CustomViewPager viewPagerContent;

  private ContentMilabxCommonMainBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton imageButtonCamera, @NonNull ImageButton imageButtonChartView,
      @NonNull ImageButton imageButtonGpsView, @NonNull ImageButton imageButtonMetersView,
      @NonNull ImageButton imageButtonNotesView, @NonNull ImageButton imageButtonPdfView,
      @NonNull ImageButton imageButtonSlider, @NonNull ImageButton imageButtonTableView,
      @NonNull LinearLayout layoutContent, @NonNull LinearLayout layoutExperimentViews,
      @NonNull HorizontalScrollView stripViewContent, @NonNull PagerSlidingTabStrip tabsViewContent,
      @NonNull CustomViewPager viewPagerContent) {
    this.rootView = rootView;
    this.imageButtonCamera = imageButtonCamera;
    this.imageButtonChartView = imageButtonChartView;
    this.imageButtonGpsView = imageButtonGpsView;
    this.imageButtonMetersView = imageButtonMetersView;
    this.imageButtonNotesView = imageButtonNotesView;
    this.imageButtonPdfView = imageButtonPdfView;
    this.imageButtonSlider = imageButtonSlider;
    this.imageButtonTableView = imageButtonTableView;
    this.layoutContent = layoutContent;
    this.layoutExperimentViews = layoutExperimentViews;
    this.stripViewContent = stripViewContent;
    this.tabsViewContent = tabsViewContent;
    this.viewPagerContent = viewPagerContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMilabxCommonMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMilabxCommonMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater from returning the parent instead of the layout's root,
    // which would then reach bind. Attachment, if requested, follows by hand.
    View root = inflater.inflate(R.layout.content_milabx_common_main, parent, false);
    if (attachToParent) {
      // This line runs only when attachToParent is true, and it then needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMilabxCommonMainBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the ID it searched
    // for. The throw after the block reports that ID, and the successful return inside the block
    // is skipped.
    missingId: {
      // The lookups run in this fixed order and stop at the first miss, so if both the Camera and
      // Slider buttons are absent, only the Camera ID is reported.
      id = R.id.imageButton_Camera;
      ImageButton imageButtonCamera = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonCamera == null) {
        break missingId;
      }

      id = R.id.imageButton_ChartView;
      ImageButton imageButtonChartView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChartView == null) {
        break missingId;
      }

      id = R.id.imageButton_GpsView;
      ImageButton imageButtonGpsView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonGpsView == null) {
        break missingId;
      }

      id = R.id.imageButton_MetersView;
      ImageButton imageButtonMetersView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMetersView == null) {
        break missingId;
      }

      id = R.id.imageButton_NotesView;
      ImageButton imageButtonNotesView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonNotesView == null) {
        break missingId;
      }

      // The field name comes from the resource ID imageButton_pdfView; the case of the ID must
      // stay as written here.
      id = R.id.imageButton_pdfView;
      ImageButton imageButtonPdfView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonPdfView == null) {
        break missingId;
      }

      id = R.id.imageButton_Slider;
      ImageButton imageButtonSlider = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonSlider == null) {
        break missingId;
      }

      id = R.id.imageButton_TableView;
      ImageButton imageButtonTableView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonTableView == null) {
        break missingId;
      }

      id = R.id.layout_Content;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layout_ExperimentViews;
      LinearLayout layoutExperimentViews = ViewBindings.findChildViewById(rootView, id);
      if (layoutExperimentViews == null) {
        break missingId;
      }

      id = R.id.stripView_Content;
      HorizontalScrollView stripViewContent = ViewBindings.findChildViewById(rootView, id);
      if (stripViewContent == null) {
        break missingId;
      }

      id = R.id.tabsView_Content;
      PagerSlidingTabStrip tabsViewContent = ViewBindings.findChildViewById(rootView, id);
      if (tabsViewContent == null) {
        break missingId;
      }

      id = R.id.viewPager_Content;
      CustomViewPager viewPagerContent = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerContent == null) {
        break missingId;
      }

      // The root is cast only after all thirteen lookups succeed. A missing child is therefore
      // reported before a wrong root type, which would throw ClassCastException here.
      return new ContentMilabxCommonMainBinding((RelativeLayout) rootView, imageButtonCamera,
          imageButtonChartView, imageButtonGpsView, imageButtonMetersView, imageButtonNotesView,
          imageButtonPdfView, imageButtonSlider, imageButtonTableView, layoutContent,
          layoutExperimentViews, stripViewContent, tabsViewContent, viewPagerContent);
    }
    // getResourceName returns a name of the form package:id/entry, so a missing view pager gives a
    // message ending in id/viewPager_Content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
