/*
 * Wraps the function-settings screen's inflated view tree in an object whose final fields hold its
 * 25 child views, so callers reach each view without repeated id lookups. The two inflate
 * overloads build the tree from the layout resource, optionally add it to a parent, and pass its
 * root to bind. bind can also be called directly on a tree inflated elsewhere. It looks up every
 * child by id in a fixed order and throws on the first one that is absent, so a binding it returns
 * has no null fields.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class ActivityMilabxFunctionSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot. bind casts the view it receives to
   * RelativeLayout, so the layout's outermost element must be of that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field is set once in the constructor. It is non-null whenever the binding came
   * from bind, which refuses to build an instance if any lookup fails.
   */
  @NonNull
  public final CardView cardViewA1;

  @NonNull
  public final CardView cardViewA2;

  @NonNull
  public final CardView cardViewA3;

  @NonNull
  public final CardView cardViewG1;

  @NonNull
  public final CardView cardViewG2;

  @NonNull
  public final CardView cardViewG3;

  @NonNull
  public final EditText editTextFunctionName;

  @NonNull
  public final LinearLayout llChooseOrder;

  /**
   * This field and the six argument and branch spinners are of type NiceSpinner, not a platform
   * Spinner, so their methods are those of that class.
   */
  @NonNull
  public final NiceSpinner orderSpinner;

  @NonNull
  public final TextView orderTitleTv;

  @NonNull
  public final ScrollView scrollViewContent;

  @NonNull
  public final NiceSpinner spinnerArgument1;

  @NonNull
  public final NiceSpinner spinnerArgument2;

  @NonNull
  public final NiceSpinner spinnerArgument3;

  @NonNull
  public final NiceSpinner spinnerBranch1;

  @NonNull
  public final NiceSpinner spinnerBranch2;

  @NonNull
  public final NiceSpinner spinnerBranch3;

  @NonNull
  public final TextView textViewA;

  @NonNull
  public final TextView textViewB;

  @NonNull
  public final TextView textViewC;

  @NonNull
  public final TextView textViewEquation;

  /**
   * Although named like a text view, this field is typed EditText, so the unit text it holds is
   * editable and can be read back through getText.
   */
  @NonNull
  public final EditText textViewFunctionUnit;

  @NonNull
  public final TextView textViewG1;

  @NonNull
  public final TextView textViewG2;

  @NonNull
  public final TextView textViewG3;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. Many parameters
   * share a type, so a swap against the argument order in bind's return would still compile but
   * bind the wrong view.
   */
  private ActivityMilabxFunctionSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView cardViewA1, @NonNull CardView cardViewA2, @NonNull CardView cardViewA3,
      @NonNull CardView cardViewG1, @NonNull CardView cardViewG2, @NonNull CardView cardViewG3,
      @NonNull EditText editTextFunctionName, @NonNull LinearLayout llChooseOrder,
      @NonNull NiceSpinner orderSpinner, @NonNull TextView orderTitleTv,
      @NonNull ScrollView scrollViewContent, @NonNull NiceSpinner spinnerArgument1,
      @NonNull NiceSpinner spinnerArgument2, @NonNull NiceSpinner spinnerArgument3,
      @NonNull NiceSpinner spinnerBranch1, @NonNull NiceSpinner spinnerBranch2,
      @NonNull NiceSpinner spinnerBranch3, @NonNull TextView textViewA, @NonNull TextView textViewB,
      @NonNull TextView textViewC, @NonNull TextView textViewEquation,
      @NonNull EditText textViewFunctionUnit, @NonNull TextView textViewG1,
      @NonNull TextView textViewG2, @NonNull TextView textViewG3) {
    this.rootView = rootView;
    this.cardViewA1 = cardViewA1;
    this.cardViewA2 = cardViewA2;
    this.cardViewA3 = cardViewA3;
    this.cardViewG1 = cardViewG1;
    this.cardViewG2 = cardViewG2;
    this.cardViewG3 = cardViewG3;
    this.editTextFunctionName = editTextFunctionName;
    this.llChooseOrder = llChooseOrder;
    this.orderSpinner = orderSpinner;
    this.orderTitleTv = orderTitleTv;
    this.scrollViewContent = scrollViewContent;
    this.spinnerArgument1 = spinnerArgument1;
    this.spinnerArgument2 = spinnerArgument2;
    this.spinnerArgument3 = spinnerArgument3;
    this.spinnerBranch1 = spinnerBranch1;
    this.spinnerBranch2 = spinnerBranch2;
    this.spinnerBranch3 = spinnerBranch3;
    this.textViewA = textViewA;
    this.textViewB = textViewB;
    this.textViewC = textViewC;
    this.textViewEquation = textViewEquation;
    this.textViewFunctionUnit = textViewFunctionUnit;
    this.textViewG1 = textViewG1;
    this.textViewG2 = textViewG2;
    this.textViewG3 = textViewG3;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so LayoutInflater creates no layout parameters for the root and the
   * result is attached nowhere. The caller must place getRoot() in a hierarchy itself.
   */
  @NonNull
  public static ActivityMilabxFunctionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxFunctionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here, even when attachToParent is true, makes inflate return the layout's own
    // root instead of the parent, which is what bind needs. A non-null parent still lets
    // LayoutInflater create matching layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_milabx_function_settings, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Does nothing beyond lookups and the final cast, so it works on any tree inflated elsewhere as
   * long as that tree carries the same ids.
   */
  @NonNull
  public static ActivityMilabxFunctionSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id that failed.
    // That skips the return and falls through to the throw, so the return is reached only when all
    // 25 lookups succeed.
    missingId: {
      id = R.id.cardView_A1;
      // findChildViewById searches the views beneath rootView and returns null when none carries
      // the id. The result is assigned to the declared type unchecked, so a view with this id but
      // another class throws ClassCastException instead of reaching the null test.
      CardView cardViewA1 = ViewBindings.findChildViewById(rootView, id);
      if (cardViewA1 == null) {
        break missingId;
      }

      id = R.id.cardView_A2;
      CardView cardViewA2 = ViewBindings.findChildViewById(rootView, id);
      if (cardViewA2 == null) {
        break missingId;
      }

      id = R.id.cardView_A3;
      CardView cardViewA3 = ViewBindings.findChildViewById(rootView, id);
      if (cardViewA3 == null) {
        break missingId;
      }

      id = R.id.cardView_G1;
      CardView cardViewG1 = ViewBindings.findChildViewById(rootView, id);
      if (cardViewG1 == null) {
        break missingId;
      }

      id = R.id.cardView_G2;
      CardView cardViewG2 = ViewBindings.findChildViewById(rootView, id);
      if (cardViewG2 == null) {
        break missingId;
      }

      id = R.id.cardView_G3;
      CardView cardViewG3 = ViewBindings.findChildViewById(rootView, id);
      if (cardViewG3 == null) {
        break missingId;
      }

      // Example: if the layout lacks editText_FunctionName, the six card lookups succeed and this
      // one yields null. The break leaves id at R.id.editText_FunctionName, so the exception names
      // it and later lookups are never tried.
      id = R.id.editText_FunctionName;
      EditText editTextFunctionName = ViewBindings.findChildViewById(rootView, id);
      if (editTextFunctionName == null) {
        break missingId;
      }

      id = R.id.ll_chooseOrder;
      LinearLayout llChooseOrder = ViewBindings.findChildViewById(rootView, id);
      if (llChooseOrder == null) {
        break missingId;
      }

      id = R.id.order_spinner;
      NiceSpinner orderSpinner = ViewBindings.findChildViewById(rootView, id);
      if (orderSpinner == null) {
        break missingId;
      }

      id = R.id.order_title_tv;
      TextView orderTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (orderTitleTv == null) {
        break missingId;
      }

      id = R.id.scrollView_Content;
      ScrollView scrollViewContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewContent == null) {
        break missingId;
      }

      id = R.id.spinner_Argument1;
      NiceSpinner spinnerArgument1 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerArgument1 == null) {
        break missingId;
      }

      id = R.id.spinner_Argument2;
      NiceSpinner spinnerArgument2 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerArgument2 == null) {
        break missingId;
      }

      id = R.id.spinner_Argument3;
      NiceSpinner spinnerArgument3 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerArgument3 == null) {
        break missingId;
      }

      id = R.id.spinner_Branch1;
      NiceSpinner spinnerBranch1 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBranch1 == null) {
        break missingId;
      }

      id = R.id.spinner_Branch2;
      NiceSpinner spinnerBranch2 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBranch2 == null) {
        break missingId;
      }

      id = R.id.spinner_Branch3;
      NiceSpinner spinnerBranch3 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBranch3 == null) {
        break missingId;
      }

      id = R.id.textView_A;
      TextView textViewA = ViewBindings.findChildViewById(rootView, id);
      if (textViewA == null) {
        break missingId;
      }

      id = R.id.textView_B;
      TextView textViewB = ViewBindings.findChildViewById(rootView, id);
      if (textViewB == null) {
        break missingId;
      }

      id = R.id.textView_C;
      TextView textViewC = ViewBindings.findChildViewById(rootView, id);
      if (textViewC == null) {
        break missingId;
      }

      id = R.id.textView_Equation;
      TextView textViewEquation = ViewBindings.findChildViewById(rootView, id);
      if (textViewEquation == null) {
        break missingId;
      }

      id = R.id.textView_FunctionUnit;
      EditText textViewFunctionUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewFunctionUnit == null) {
        break missingId;
      }

      id = R.id.textView_G1;
      TextView textViewG1 = ViewBindings.findChildViewById(rootView, id);
      if (textViewG1 == null) {
        break missingId;
      }

      id = R.id.textView_G2;
      TextView textViewG2 = ViewBindings.findChildViewById(rootView, id);
      if (textViewG2 == null) {
        break missingId;
      }

      id = R.id.textView_G3;
      TextView textViewG3 = ViewBindings.findChildViewById(rootView, id);
      if (textViewG3 == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a RelativeLayout, and only after all
      // child lookups have passed.
      return new ActivityMilabxFunctionSettingsBinding((RelativeLayout) rootView, cardViewA1,
          cardViewA2, cardViewA3, cardViewG1, cardViewG2, cardViewG3, editTextFunctionName,
          llChooseOrder, orderSpinner, orderTitleTv, scrollViewContent, spinnerArgument1,
          spinnerArgument2, spinnerArgument3, spinnerBranch1, spinnerBranch2, spinnerBranch3,
          textViewA, textViewB, textViewC, textViewEquation, textViewFunctionUnit, textViewG1,
          textViewG2, textViewG3);
    }
    // Reached only through a break above. getResourceName turns the numeric id into its full name,
    // in the form package:type/entry, so the message shows a name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that drops or renames one of these ids therefore fails on the first bind rather
    // than later, when the field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
