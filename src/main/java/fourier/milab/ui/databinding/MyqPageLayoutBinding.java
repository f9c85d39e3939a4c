/*
 * Wraps the views of the myq_page_layout resource so callers reach them through typed fields
 * instead of repeated lookups. Either inflate overload creates the view tree and passes its root
 * to bind. bind looks up each child by ID, binds the nested top bar with its own binding class,
 * and builds the instance. Only the two buttons and simplyUnderstandTv are required. The other
 * views may be missing from the inflated tree, so their fields can hold null and callers must
 * check them before use.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.AppBoxView;
import fourier.milab.ui.R;

public final class MyqPageLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null whenever the inflated tree has no view with this ID, because bind performs no check for
   * it. The same holds for every field marked Nullable here.
   */
  @Nullable
  public final LinearLayout appCardLayout;

  @Nullable
  public final ImageView gamelab1Iv;

  @Nullable
  public final ImageView gamelab2Iv;

  @Nullable
  public final AppBoxView gamelabCard;

  @NonNull
  public final Button joinNowBtn;

  @NonNull
  public final Button learnMoreBtn;

  @Nullable
  public final ImageView myqLogoIv;

  @NonNull
  public final TextView simplyUnderstandTv;

  /**
   * Holds the binding for the included top bar rather than a bare view, so its children are
   * reached through this object. It is null when no top_bar view is found.
   */
  @Nullable
  public final ActionbarMilabxCommonBinding topBar;

  @Nullable
  public final VideoView videoView;

  private MyqPageLayoutBinding(@NonNull ConstraintLayout rootView,
      @Nullable LinearLayout appCardLayout, @Nullable ImageView gamelab1Iv,
      @Nullable ImageView gamelab2Iv, @Nullable AppBoxView gamelabCard, @NonNull Button joinNowBtn,
      @NonNull Button learnMoreBtn, @Nullable ImageView myqLogoIv,
      @NonNull TextView simplyUnderstandTv, @Nullable ActionbarMilabxCommonBinding topBar,
      @Nullable VideoView videoView) {
    this.rootView = rootView;
    this.appCardLayout = appCardLayout;
    this.gamelab1Iv = gamelab1Iv;
    this.gamelab2Iv = gamelab2Iv;
    this.gamelabCard = gamelabCard;
    this.joinNowBtn = joinNowBtn;
    this.learnMoreBtn = learnMoreBtn;
    this.myqLogoIv = myqLogoIv;
    this.simplyUnderstandTv = simplyUnderstandTv;
    this.topBar = topBar;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyqPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyqPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater use the parent to build layout
    // params for the root while leaving it detached. Attaching then happens only through the
    // addView call below.
    View root = inflater.inflate(R.layout.myq_page_layout, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyqPageLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      // Optional lookups like this one only advance id. A break happens right after a required
      // lookup fails, so id then names that view.
      id = R.id.app_card_layout;
      LinearLayout appCardLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.gamelab_1_iv;
      ImageView gamelab1Iv = ViewBindings.findChildViewById(rootView, id);

      id = R.id.gamelab_2_iv;
      ImageView gamelab2Iv = ViewBindings.findChildViewById(rootView, id);

      id = R.id.gamelab_card;
      AppBoxView gamelabCard = ViewBindings.findChildViewById(rootView, id);

      id = R.id.join_now_btn;
      Button joinNowBtn = ViewBindings.findChildViewById(rootView, id);
      // Required views are checked in field order, so the first missing one is reported. For
      // example, if join_now_btn exists but learn_more_btn does not, id is R.id.learn_more_btn
      // when the break runs and the message names it.
      if (joinNowBtn == null) {
        break missingId;
      }

      id = R.id.learn_more_btn;
      Button learnMoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (learnMoreBtn == null) {
        break missingId;
      }

      id = R.id.myq_logo_iv;
      ImageView myqLogoIv = ViewBindings.findChildViewById(rootView, id);

      id = R.id.simply_understand_tv;
      TextView simplyUnderstandTv = ViewBindings.findChildViewById(rootView, id);
      if (simplyUnderstandTv == null) {
        break missingId;
      }

      id = R.id.top_bar;
      View topBar = ViewBindings.findChildViewById(rootView, id);
      ActionbarMilabxCommonBinding topBarBinding;
      // The nested binding is built only when the view exists; otherwise the field stays null.
      if (topBar != null) {
        topBarBinding = ActionbarMilabxCommonBinding.bind(topBar);
      }
      else {
        topBarBinding = null;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);

      return new MyqPageLayoutBinding((ConstraintLayout) rootView, appCardLayout, gamelab1Iv,
          gamelab2Iv, gamelabCard, joinNowBtn, learnMoreBtn, myqLogoIv, simplyUnderstandTv,
          topBarBinding, videoView);
    }
    // getResourceName turns the integer ID into its package:type/name form, giving a readable
    // message instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
