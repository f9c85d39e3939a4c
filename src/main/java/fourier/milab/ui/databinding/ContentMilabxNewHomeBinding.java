/*
 * Gives typed references to the views of the content_milabx_new_home layout. bind splits them into
 * two groups. Four linear layouts and the custom view pager are required, and a missing one throws
 * a NullPointerException. Seven other views are looked up without a check and stored as null when
 * absent. Both inflate methods pass their freshly built root to bind. The root is kept as a plain
 * View without a cast.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.CustomViewPager;

public final class ContentMilabxNewHomeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * This field and the others marked Nullable hold null when the inflated layout has no view with
   * their ID. Callers must test each one before use.
   */
  @Nullable
  public final ImageView einsteinLogoIv;

  @NonNull
  public final LinearLayout layoutExp;

  @NonNull
  public final LinearLayout layoutResearch;

  @NonNull
  public final LinearLayout layoutWb;

  @NonNull
  public final LinearLayout layoutWs;

  @Nullable
  public final LinearLayout menuLayout;

  @Nullable
  public final ImageView milabexLogoImageview;

  @Nullable
  public final ImageView myqBtn;

  @Nullable
  public final FragmentContainerView myqFragmentContainer;

  @Nullable
  public final RecyclerView recyclerViewPromo;

  @Nullable
  public final ImageButton stopAnimationButton;

  @NonNull
  public final CustomViewPager viewpagerAnim;

  private ContentMilabxNewHomeBinding(@NonNull View rootView, @Nullable ImageView einsteinLogoIv,
      @NonNull LinearLayout layoutExp, @NonNull LinearLayout layoutResearch,
      @NonNull LinearLayout layoutWb, @NonNull LinearLayout layoutWs,
      @Nullable LinearLayout menuLayout, @Nullable ImageView milabexLogoImageview,
      @Nullable ImageView myqBtn, @Nullable FragmentContainerView myqFragmentContainer,
      @Nullable RecyclerView recyclerViewPromo, @Nullable ImageButton stopAnimationButton,
      @NonNull CustomViewPager viewpagerAnim) {
    this.rootView = rootView;
    this.einsteinLogoIv = einsteinLogoIv;
    this.layoutExp = layoutExp;
    this.layoutResearch = layoutResearch;
    this.layoutWb = layoutWb;
    this.layoutWs = layoutWs;
    this.menuLayout = menuLayout;
    this.milabexLogoImageview = milabexLogoImageview;
    this.myqBtn = myqBtn;
    this.myqFragmentContainer = myqFragmentContainer;
    this.recyclerViewPromo = recyclerViewPromo;
    this.stopAnimationButton = stopAnimationButton;
    this.viewpagerAnim = viewpagerAnim;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMilabxNewHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMilabxNewHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the layout's own root as the return value; attaching, which needs
    // a non-null parent, is done afterwards.
    View root = inflater.inflate(R.layout.content_milabx_new_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMilabxNewHomeBinding bind(@NonNull View rootView) {
    int id;
    // Only the required lookups assign id and can break out of this block. The ID that reaches the
    // throw is therefore always one of the five required views.
    missingId: {
      // This is an optional lookup: it does not touch id and has no null check, so a missing logo
      // is stored as null and raises no exception.
      ImageView einsteinLogoIv = ViewBindings.findChildViewById(rootView, R.id.einstein_logo_iv);

      id = R.id.layout_exp;
      LinearLayout layoutExp = ViewBindings.findChildViewById(rootView, id);
      if (layoutExp == null) {
        break missingId;
      }

      id = R.id.layout_research;
      LinearLayout layoutResearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutResearch == null) {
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

      // The optional lookups in this run sit between the last required linear layout and the view
      // pager. Their results pass straight to the constructor.
      LinearLayout menuLayout = ViewBindings.findChildViewById(rootView, R.id.menu_layout);

      ImageView milabexLogoImageview = ViewBindings.findChildViewById(rootView,
          R.id.milabex_logo_imageview);

      ImageView myqBtn = ViewBindings.findChildViewById(rootView, R.id.myq_btn);

      FragmentContainerView myqFragmentContainer = ViewBindings.findChildViewById(rootView,
          R.id.myq_fragment_container);

      RecyclerView recyclerViewPromo = ViewBindings.findChildViewById(rootView,
          R.id.recycler_view_promo);

      ImageButton stopAnimationButton = ViewBindings.findChildViewById(rootView,
          R.id.stop_animation_button);

      // The view pager is checked after the optional views. If it is missing but all four linear
      // layouts exist, R.id.viewpager_Anim is the ID reported.
      id = R.id.viewpager_Anim;
      CustomViewPager viewpagerAnim = ViewBindings.findChildViewById(rootView, id);
      if (viewpagerAnim == null) {
        break missingId;
      }

      // The null values from the optional lookups go into the matching Nullable fields unchanged.
      return new ContentMilabxNewHomeBinding(rootView, einsteinLogoIv, layoutExp, layoutResearch,
          layoutWb, layoutWs, menuLayout, milabexLogoImageview, myqBtn, myqFragmentContainer,
          recyclerViewPromo, stopAnimationButton, viewpagerAnim);
    }
    // Only a break reaches this line; for example, a missing layout_research gives a message
    // ending in id/layout_research.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
