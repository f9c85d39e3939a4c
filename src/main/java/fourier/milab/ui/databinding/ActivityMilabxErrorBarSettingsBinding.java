/*
 * Gives typed access to the views of the error-bar settings layout, so callers reach each child
 * without repeating id lookups. Callers either inflate the layout through one of the two inflate
 * methods, which both end in bind, or pass an already inflated view straight to bind. bind
 * resolves each of the seventeen children by id and only then calls the private constructor, which
 * keeps them in final fields. If any child is absent, no binding is built, and an exception names
 * the first missing id instead.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class ActivityMilabxErrorBarSettingsBinding implements ViewBinding {
  /**
   * The layout's top-level view. It is typed RelativeLayout because bind casts the given root to
   * that class, and it stays private so callers reach it only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardViewA1ErrorBar;

  @NonNull
  public final CardView cardViewA2ErrorBar;

  @NonNull
  public final CardView cardViewG1ErrorBar;

  @NonNull
  public final CardView cardViewG2ErrorBar;

  @NonNull
  public final EditText editTextErrorBarPercentageA;

  @NonNull
  public final EditText editTextErrorBarPercentageB;

  @NonNull
  public final EditText editTextFunctionNameErrorBar;

  @NonNull
  public final LinearLayout linearLayoutErrorBarStdev;

  @NonNull
  public final RecyclerView recyclerViewErrorBarStandardDeviation;

  @NonNull
  public final ScrollView scrollViewContentErrorBar;

  @NonNull
  public final NiceSpinner spinnerBranch1ErrorBar;

  @NonNull
  public final TextView textViewAErrorBar;

  @NonNull
  public final TextView textViewBErrorBar;

  @NonNull
  public final TextView textViewErrorPercentageA;

  @NonNull
  public final TextView textViewErrorPercentageB;

  /**
   * This field is typed EditText despite its name. bind assigns the lookup for its id to an
   * EditText variable, so the layout must put an EditText (or subclass) there, or the assignment
   * throws ClassCastException.
   */
  @NonNull
  public final EditText textViewFunctionUnitErrorBar;

  @NonNull
  public final TextView textViewG1ErrorBar;

  /**
   * Private, so bind is the only way to build an instance, and every field is non-null once an
   * object exists.
   */
  private ActivityMilabxErrorBarSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView cardViewA1ErrorBar, @NonNull CardView cardViewA2ErrorBar,
      @NonNull CardView cardViewG1ErrorBar, @NonNull CardView cardViewG2ErrorBar,
      @NonNull EditText editTextErrorBarPercentageA, @NonNull EditText editTextErrorBarPercentageB,
      @NonNull EditText editTextFunctionNameErrorBar, @NonNull LinearLayout linearLayoutErrorBarStdev,
      @NonNull RecyclerView recyclerViewErrorBarStandardDeviation,
      @NonNull ScrollView scrollViewContentErrorBar, @NonNull NiceSpinner spinnerBranch1ErrorBar,
      @NonNull TextView textViewAErrorBar, @NonNull TextView textViewBErrorBar,
      @NonNull TextView textViewErrorPercentageA, @NonNull TextView textViewErrorPercentageB,
      @NonNull EditText textViewFunctionUnitErrorBar, @NonNull TextView textViewG1ErrorBar) {
    this.rootView = rootView;
    this.cardViewA1ErrorBar = cardViewA1ErrorBar;
    this.cardViewA2ErrorBar = cardViewA2ErrorBar;
    this.cardViewG1ErrorBar = cardViewG1ErrorBar;
    this.cardViewG2ErrorBar = cardViewG2ErrorBar;
    this.editTextErrorBarPercentageA = editTextErrorBarPercentageA;
    this.editTextErrorBarPercentageB = editTextErrorBarPercentageB;
    this.editTextFunctionNameErrorBar = editTextFunctionNameErrorBar;
    this.linearLayoutErrorBarStdev = linearLayoutErrorBarStdev;
    this.recyclerViewErrorBarStandardDeviation = recyclerViewErrorBarStandardDeviation;
    this.scrollViewContentErrorBar = scrollViewContentErrorBar;
    this.spinnerBranch1ErrorBar = spinnerBranch1ErrorBar;
    this.textViewAErrorBar = textViewAErrorBar;
    this.textViewBErrorBar = textViewBErrorBar;
    this.textViewErrorPercentageA = textViewErrorPercentageA;
    this.textViewErrorPercentageB = textViewErrorPercentageB;
    this.textViewFunctionUnitErrorBar = textViewFunctionUnitErrorBar;
    this.textViewG1ErrorBar = textViewG1ErrorBar;
  }

  /**
   * Returns the exact view that bind received, already typed as RelativeLayout, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to resolve the layout root's layout parameters
   * against, and nothing is attached.
   */
  @NonNull
  public static ActivityMilabxErrorBarSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxErrorBarSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the inflater returns the layout's own root rather than the parent.
    // The parent only supplies layout parameters here, and any attaching happens in the step
    // below.
    View root = inflater.inflate(R.layout.activity_milabx_error_bar_settings, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout lacking a required id fails at inflation rather
    // than later at first use.
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxErrorBarSettingsBinding bind(@NonNull View rootView) {
    // Looks up every required child view; on the first missing one, leaves the block with its id.
    int id;
    missingId: {
      // Each step stores the id before the lookup, so when a break happens, id still holds the id
      // that just came back null.
      id = R.id.cardView_A1_ErrorBar;
      CardView cardViewA1ErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (cardViewA1ErrorBar == null) {
        break missingId;
      }

      id = R.id.cardView_A2_ErrorBar;
      CardView cardViewA2ErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (cardViewA2ErrorBar == null) {
        break missingId;
      }

      id = R.id.cardView_G1_ErrorBar;
      CardView cardViewG1ErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (cardViewG1ErrorBar == null) {
        break missingId;
      }

      id = R.id.cardView_G2_ErrorBar;
      CardView cardViewG2ErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (cardViewG2ErrorBar == null) {
        break missingId;
      }

      id = R.id.editTextErrorBarPercentageA;
      EditText editTextErrorBarPercentageA = ViewBindings.findChildViewById(rootView, id);
      if (editTextErrorBarPercentageA == null) {
        break missingId;
      }

      id = R.id.editTextErrorBarPercentageB;
      EditText editTextErrorBarPercentageB = ViewBindings.findChildViewById(rootView, id);
      if (editTextErrorBarPercentageB == null) {
        break missingId;
      }

      id = R.id.editText_FunctionName_ErrorBar;
      EditText editTextFunctionNameErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (editTextFunctionNameErrorBar == null) {
        break missingId;
      }

      id = R.id.linearLayoutErrorBarStdev;
      LinearLayout linearLayoutErrorBarStdev = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutErrorBarStdev == null) {
        break missingId;
      }

      id = R.id.recyclerView_ErrorBar_Standard_Deviation;
      RecyclerView recyclerViewErrorBarStandardDeviation = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewErrorBarStandardDeviation == null) {
        break missingId;
      }

      id = R.id.scrollView_Content_ErrorBar;
      ScrollView scrollViewContentErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewContentErrorBar == null) {
        break missingId;
      }

      id = R.id.spinner_Branch1_ErrorBar;
      NiceSpinner spinnerBranch1ErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBranch1ErrorBar == null) {
        break missingId;
      }

      id = R.id.textView_A_ErrorBar;
      TextView textViewAErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (textViewAErrorBar == null) {
        break missingId;
      }

      id = R.id.textView_B_ErrorBar;
      TextView textViewBErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (textViewBErrorBar == null) {
        break missingId;
      }

      id = R.id.textViewErrorPercentageA;
      TextView textViewErrorPercentageA = ViewBindings.findChildViewById(rootView, id);
      if (textViewErrorPercentageA == null) {
        break missingId;
      }

      id = R.id.textViewErrorPercentageB;
      TextView textViewErrorPercentageB = ViewBindings.findChildViewById(rootView, id);
      if (textViewErrorPercentageB == null) {
        break missingId;
      }

      id = R.id.textView_FunctionUnit_ErrorBar;
      EditText textViewFunctionUnitErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (textViewFunctionUnitErrorBar == null) {
        break missingId;
      }

      id = R.id.textView_G1_ErrorBar;
      TextView textViewG1ErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (textViewG1ErrorBar == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups found a view. The cast runs after the children are
      // checked, so a root that is not a RelativeLayout throws ClassCastException here rather than
      // the missing-view exception.
      return new ActivityMilabxErrorBarSettingsBinding((RelativeLayout) rootView,
          cardViewA1ErrorBar, cardViewA2ErrorBar, cardViewG1ErrorBar, cardViewG2ErrorBar,
          editTextErrorBarPercentageA, editTextErrorBarPercentageB, editTextFunctionNameErrorBar,
          linearLayoutErrorBarStdev, recyclerViewErrorBarStandardDeviation,
          scrollViewContentErrorBar, spinnerBranch1ErrorBar, textViewAErrorBar, textViewBErrorBar,
          textViewErrorPercentageA, textViewErrorPercentageB, textViewFunctionUnitErrorBar,
          textViewG1ErrorBar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent view is reported. For example, if both cardView_A2_ErrorBar and
    // spinner_Branch1_ErrorBar were absent, the message names cardView_A2_ErrorBar, because the
    // lookups run top to bottom and the A2 card is checked first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
