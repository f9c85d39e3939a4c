/*
 * Binds the weather station top bar layout, whose root is a RelativeLayout, to six typed fields.
 * Both inflate overloads end in bind. bind looks up each required id in turn and throws on the
 * first one absent, so any instance it returns holds all six views non-null.
 * ActivityMilabxWeatherStationTopBarPhoneBinding binds the same ids with the same types, differing
 * only in the layout resource it inflates.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.milab.ui.R;

public final class ActivityMilabxWeatherStationTopBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonAddView;

  @NonNull
  public final ImageButton imageButtonChatbotEinstein;

  @NonNull
  public final FrameLayout tabStripContainer;

  @NonNull
  public final PagerSlidingTabStrip tabsViewContent;

  @NonNull
  public final TextView textViewDateTime;

  /**
   * Typed EditText despite its name. The view with this id must be an EditText or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final EditText textViewStartDate;

  /**
   * Private, so instances only come from bind, after every field has been checked non-null.
   */
  private ActivityMilabxWeatherStationTopBarBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buttonAddView, @NonNull ImageButton imageButtonChatbotEinstein,
      @NonNull FrameLayout tabStripContainer, @NonNull PagerSlidingTabStrip tabsViewContent,
      @NonNull TextView textViewDateTime, @NonNull EditText textViewStartDate) {
    this.rootView = rootView;
    this.buttonAddView = buttonAddView;
    this.imageButtonChatbotEinstein = imageButtonChatbotEinstein;
    this.tabStripContainer = tabStripContainer;
    this.tabsViewContent = tabsViewContent;
    this.textViewDateTime = textViewDateTime;
    this.textViewStartDate = textViewStartDate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxWeatherStationTopBarBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the caller places getRoot() into a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWeatherStationTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's root and not the parent. The
    // parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_milabx_weather_station_top_bar, parent, false);
    // Needs a non-null parent when attachToParent is true, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWeatherStationTopBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any check below leaves this block with id set to the first missing view's id,
    // and control goes to the throw.
    missingId: {
      id = R.id.button_AddView;
      // Searches only the root's descendants. A view found with the wrong class fails here with
      // ClassCastException rather than reaching the null check.
      Button buttonAddView = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddView == null) {
        break missingId;
      }

      id = R.id.imageButton_chatbot_einstein;
      ImageButton imageButtonChatbotEinstein = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChatbotEinstein == null) {
        break missingId;
      }

      id = R.id.tab_strip_container;
      FrameLayout tabStripContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabStripContainer == null) {
        break missingId;
      }

      id = R.id.tabsView_Content;
      PagerSlidingTabStrip tabsViewContent = ViewBindings.findChildViewById(rootView, id);
      if (tabsViewContent == null) {
        break missingId;
      }

      id = R.id.textView_DateTime;
      TextView textViewDateTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewDateTime == null) {
        break missingId;
      }

      id = R.id.textView_StartDate;
      EditText textViewStartDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewStartDate == null) {
        break missingId;
      }

      // Unlike the drawer-based bindings, the root's type is checked only here, after all six
      // lookups have passed. A root that is not a RelativeLayout throws ClassCastException at this
      // point.
      return new ActivityMilabxWeatherStationTopBarBinding((RelativeLayout) rootView, buttonAddView,
          imageButtonChatbotEinstein, tabStripContainer, tabsViewContent, textViewDateTime,
          textViewStartDate);
    }
    // Converts the failing id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
