/*
 * Binds the workbook form layout, whose root is a RelativeLayout, to four typed fields: a chatbot
 * image button, a content LinearLayout, a tab strip and a CustomViewPager. Both inflate overloads
 * end in bind. bind looks up each id in order and throws with the first missing view's name, so a
 * returned instance holds all four views non-null.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityMilabxWorkbookFormBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageButtonChatbotEinstein;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final PagerSlidingTabStrip tabsViewContent;

  /**
   * Typed as the project's CustomViewPager. The view with this id must be that class or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final CustomViewPager viewPagerContent;

  private ActivityMilabxWorkbookFormBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton imageButtonChatbotEinstein, @NonNull LinearLayout layoutContent,
      @NonNull PagerSlidingTabStrip tabsViewContent, @NonNull CustomViewPager viewPagerContent) {
    this.rootView = rootView;
    this.imageButtonChatbotEinstein = imageButtonChatbotEinstein;
    this.layoutContent = layoutContent;
    this.tabsViewContent = tabsViewContent;
    this.viewPagerContent = viewPagerContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxWorkbookFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and with no parent layout params. The caller adds getRoot() to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWorkbookFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, not the parent. That lets bind cast
    // it to RelativeLayout, and the addView below handles attaching.
    View root = inflater.inflate(R.layout.activity_milabx_workbook_form, parent, false);
    // A null parent with attachToParent true makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWorkbookFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first null lookup breaks out with id holding that view's id, and control goes straight
    // to the throw.
    missingId: {
      id = R.id.imageButton_chatbot_einstein;
      ImageButton imageButtonChatbotEinstein = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChatbotEinstein == null) {
        break missingId;
      }

      id = R.id.layout_Content;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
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

      // The RelativeLayout cast of the root is checked only here, after all four child lookups.
      return new ActivityMilabxWorkbookFormBinding((RelativeLayout) rootView,
          imageButtonChatbotEinstein, layoutContent, tabsViewContent, viewPagerContent);
    }
    // The resource name makes the exception readable. For example, a missing viewPager_Content
    // yields a name ending in id/viewPager_Content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
