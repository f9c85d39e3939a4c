/*
 * Wraps the view_accordion layout: a RelativeLayout root holding a header (container, content area
 * and icon) and a body (container and content area). bind finds the five children by id, body
 * first and then header, and stops at the first missing id by throwing with its resource name. The
 * root is exposed both by getRoot and as accordionView. The two inflate variants differ only in
 * whether and where the root is attached.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ViewAccordionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout accordionBody;

  @NonNull
  public final LinearLayout accordionBodyContent;

  @NonNull
  public final LinearLayout accordionHeader;

  @NonNull
  public final LinearLayout accordionHeaderContent;

  @NonNull
  public final ImageView accordionHeaderIcon;

  /**
   * Not looked up by id: bind casts the root, so this is the same object getRoot returns.
   */
  @NonNull
  public final RelativeLayout accordionView;

  private ViewAccordionBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout accordionBody, @NonNull LinearLayout accordionBodyContent,
      @NonNull LinearLayout accordionHeader, @NonNull LinearLayout accordionHeaderContent,
      @NonNull ImageView accordionHeaderIcon, @NonNull RelativeLayout accordionView) {
    this.rootView = rootView;
    this.accordionBody = accordionBody;
    this.accordionBodyContent = accordionBodyContent;
    this.accordionHeader = accordionHeader;
    this.accordionHeaderContent = accordionHeaderContent;
    this.accordionHeaderIcon = accordionHeaderIcon;
    this.accordionView = accordionView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAccordionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAccordionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the explicit addView below does the attaching, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_accordion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAccordionBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so leaving the block by break carries the id that failed.
    // For example, a missing accordion_header_content leaves id = R.id.accordion_header_content,
    // and the icon lookup never runs.
    missingId: {
      id = R.id.accordion_body;
      LinearLayout accordionBody = ViewBindings.findChildViewById(rootView, id);
      if (accordionBody == null) {
        break missingId;
      }

      id = R.id.accordion_body_content;
      LinearLayout accordionBodyContent = ViewBindings.findChildViewById(rootView, id);
      if (accordionBodyContent == null) {
        break missingId;
      }

      id = R.id.accordion_header;
      LinearLayout accordionHeader = ViewBindings.findChildViewById(rootView, id);
      if (accordionHeader == null) {
        break missingId;
      }

      id = R.id.accordion_header_content;
      LinearLayout accordionHeaderContent = ViewBindings.findChildViewById(rootView, id);
      if (accordionHeaderContent == null) {
        break missingId;
      }

      id = R.id.accordion_header_icon;
      ImageView accordionHeaderIcon = ViewBindings.findChildViewById(rootView, id);
      if (accordionHeaderIcon == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a RelativeLayout throws
      // ClassCastException.
      RelativeLayout accordionView = (RelativeLayout) rootView;

      return new ViewAccordionBinding((RelativeLayout) rootView, accordionBody, accordionBodyContent,
          accordionHeader, accordionHeaderContent, accordionHeaderIcon, accordionView);
    }
    // Only reached via break; the numeric id is turned into its resource name so the exception
    // identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
