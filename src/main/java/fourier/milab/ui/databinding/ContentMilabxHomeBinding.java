/*
 * Gives typed, final references to the views of the content_milabx_home layout. Both inflate
 * methods create the tree and pass its root to bind. bind requires seven children: three accordion
 * views, three linear layouts and a custom view pager. It throws a NullPointerException that names
 * the first ID it cannot find. The root is kept as a plain View and is never cast.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.AccordionView;
import fourier.milab.ui.utils.CustomViewPager;

public final class ContentMilabxHomeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AccordionView experimentAccordion;

  @NonNull
  public final LinearLayout layoutExp;

  @NonNull
  public final LinearLayout layoutWb;

  @NonNull
  public final LinearLayout layoutWs;

  @NonNull
  public final CustomViewPager viewpagerAnim;

  @NonNull
  public final AccordionView weatherStationAccordion;

  @NonNull
  public final AccordionView workbooksAccordion;

  private ContentMilabxHomeBinding(@NonNull View rootView,
      @NonNull AccordionView experimentAccordion, @NonNull LinearLayout layoutExp,
      @NonNull LinearLayout layoutWb, @NonNull LinearLayout layoutWs,
      @NonNull CustomViewPager viewpagerAnim, @NonNull AccordionView weatherStationAccordion,
      @NonNull AccordionView workbooksAccordion) {
    this.rootView = rootView;
    this.experimentAccordion = experimentAccordion;
    this.layoutExp = layoutExp;
    this.layoutWb = layoutWb;
    this.layoutWs = layoutWs;
    this.viewpagerAnim = viewpagerAnim;
    this.weatherStationAccordion = weatherStationAccordion;
    this.workbooksAccordion = workbooksAccordion;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMilabxHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMilabxHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root for bind; a caller that passes true must
    // also pass a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.content_milabx_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMilabxHomeBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so breaking out of this block carries the ID of the view
    // that was not found to the throw below.
    missingId: {
      // The checks run in the order written here, and only the first missing child is reported,
      // even if several are absent.
      id = R.id.experiment_accordion;
      AccordionView experimentAccordion = ViewBindings.findChildViewById(rootView, id);
      if (experimentAccordion == null) {
        break missingId;
      }

      id = R.id.layout_exp;
      LinearLayout layoutExp = ViewBindings.findChildViewById(rootView, id);
      if (layoutExp == null) {
        break missingId;
      }

      id = R.id.layout_wb;
      LinearLayout layoutWb = ViewBindings.findChildViewById(rootView, id);
      if (layoutWb == null) {
        break missingId;
      }

      id = R.id.layout_ws;
      LinearLayout layoutWs = ViewBindings.findChildViewById(rootView, id);
      if (layoutWs == null) {
        break missingId;
      }

      // The mixed-case resource ID viewpager_Anim maps to the field viewpagerAnim; the lookup uses
      // the ID exactly as declared.
      id = R.id.viewpager_Anim;
      CustomViewPager viewpagerAnim = ViewBindings.findChildViewById(rootView, id);
      if (viewpagerAnim == null) {
        break missingId;
      }

      id = R.id.weather_station_accordion;
      AccordionView weatherStationAccordion = ViewBindings.findChildViewById(rootView, id);
      if (weatherStationAccordion == null) {
        break missingId;
      }

      id = R.id.workbooks_accordion;
      AccordionView workbooksAccordion = ViewBindings.findChildViewById(rootView, id);
      if (workbooksAccordion == null) {
        break missingId;
      }

      // This point is reached only when all seven lookups return non-null views, which matches the
      // NonNull fields.
      return new ContentMilabxHomeBinding(rootView, experimentAccordion, layoutExp, layoutWb,
          layoutWs, viewpagerAnim, weatherStationAccordion, workbooksAccordion);
    }
    // For example, if workbooks_accordion is missing, every earlier check passes and id ends as
    // R.id.workbooks_accordion, whose name appears in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
