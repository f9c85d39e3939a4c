/*
 * Holds typed references to four child views of the content_milabx_workbook_main layout, whose
 * root is a RelativeLayout. Both inflate overloads build the view tree and hand it to bind. bind
 * looks up each child by ID and is the only caller of the private constructor, so an instance
 * exists only when all four references were found.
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

public final class ContentMilabxWorkbookMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageButtonChatbotEinstein;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final PagerSlidingTabStrip tabsViewContent;

  @NonNull
  public final CustomViewPager viewPagerContent;

  private ContentMilabxWorkbookMainBinding(@NonNull RelativeLayout rootView,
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
  public static ContentMilabxWorkbookMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached anywhere and gets no layout parameters
    // from a container; the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMilabxWorkbookMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its layout parameters apply to the root. Attaching is done by
    // hand below because inflate returns the parent, not the layout root, when it attaches, and
    // bind needs the layout root.
    View root = inflater.inflate(R.layout.content_milabx_workbook_main, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMilabxWorkbookMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it still holds the ID that failed. With
    // lookups in this order, a layout lacking both tabsView_Content and viewPager_Content reports
    // only tabsView_Content.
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

      // The cast assumes the layout root is a RelativeLayout; any other root type raises a
      // ClassCastException here.
      return new ContentMilabxWorkbookMainBinding((RelativeLayout) rootView,
          imageButtonChatbotEinstein, layoutContent, tabsViewContent, viewPagerContent);
    }
    // getResourceName turns the numeric ID into its full resource name for the message. This local
    // shares the label's name, which Java allows because labels have their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
