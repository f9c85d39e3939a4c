/*
 * Binds the phone top bar layout, whose root is a RelativeLayout, to the same six ids and view
 * types that ActivityMilabxWeatherStationTopBarBinding binds; only the inflated layout resource
 * differs. Callers use either inflate overload, both of which end in bind, or call bind directly
 * on an existing tree. A returned instance has every field non-null, because bind throws on the
 * first id it cannot find.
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

public final class ActivityMilabxWeatherStationTopBarPhoneBinding implements ViewBinding {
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
   * Must be an EditText, or a subclass, in the phone layout too, whatever its name suggests. Any
   * other view class at this id makes bind throw ClassCastException.
   */
  @NonNull
  public final EditText textViewStartDate;

  /**
   * Reachable only through bind, which guarantees each argument is non-null.
   */
  private ActivityMilabxWeatherStationTopBarPhoneBinding(@NonNull RelativeLayout rootView,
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
  public static ActivityMilabxWeatherStationTopBarPhoneBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Leaves the inflated tree detached and without parent layout params. Attaching getRoot() is
    // the caller's job.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWeatherStationTopBarPhoneBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root and not the parent. bind
    // needs that, because it casts the view to RelativeLayout.
    View root = inflater.inflate(R.layout.activity_milabx_weather_station_top_bar_phone, parent, false);
    // Calling this with attachToParent true and a null parent throws a NullPointerException from
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWeatherStationTopBarPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks here with id naming that view. Later lookups are skipped, so only
    // the first missing view appears in the exception.
    missingId: {
      id = R.id.button_AddView;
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
      // The lookup covers descendants only. A view that has this id but is not a
      // PagerSlidingTabStrip throws ClassCastException at this assignment.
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

      // The RelativeLayout cast happens last, so a wrong root type is reported only after all six
      // children have been found.
      return new ActivityMilabxWeatherStationTopBarPhoneBinding((RelativeLayout) rootView,
          buttonAddView, imageButtonChatbotEinstein, tabStripContainer, tabsViewContent,
          textViewDateTime, textViewStartDate);
    }
    // Turns the numeric id into its resource name for the message. For example, a missing
    // textView_StartDate produces a name ending in id/textView_StartDate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
