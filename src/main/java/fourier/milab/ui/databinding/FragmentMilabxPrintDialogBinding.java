/*
 * Gives typed access to the views of the print dialog layout, so callers don't repeat id lookups.
 * inflate loads the layout and hands its root to bind. bind finds each of twenty required children
 * by id and passes them, with the root, to the private constructor. The root must be a
 * FrameLayout, because bind casts it. bind either returns a complete instance or throws
 * NullPointerException naming the first id it could not find, so every public field is non-null
 * once an instance exists. The fields are final and set once, and the class holds no other state.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

/**
 * Implements ViewBinding so code written against that interface can reach the layout root through
 * getRoot. The other views are public final fields rather than getters.
 */
public final class FragmentMilabxPrintDialogBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, whose return type is narrowed to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView measurementsTextview;

  @NonNull
  public final Button printCancelBtn;

  @NonNull
  public final CheckBox printGraphCheckbox;

  @NonNull
  public final TextView printMeasurementNumberTv;

  @NonNull
  public final CheckBox printNotesCheckbox;

  @NonNull
  public final Button printOkBtn;

  @NonNull
  public final TextView printPagesNumberTv;

  @NonNull
  public final TextView printPagesTv;

  @NonNull
  public final CheckBox printPdfCheckbox;

  /**
   * The pdf and table ranges each pair a from and a to EditText with TextViews. This class only
   * holds those views and never reads or checks their text.
   */
  @NonNull
  public final EditText printPdfFromEt;

  @NonNull
  public final TextView printPdfFromTv;

  @NonNull
  public final EditText printPdfToEt;

  @NonNull
  public final TextView printPdfToTv;

  @NonNull
  public final LinearLayout printProgressLayout;

  @NonNull
  public final CheckBox printTableCheckbox;

  @NonNull
  public final EditText printTableFromEt;

  @NonNull
  public final TextView printTableFromTv;

  @NonNull
  public final EditText printTableToEt;

  @NonNull
  public final TextView printTableToTv;

  @NonNull
  public final TextView printTitle;

  /**
   * Private, so instances come only from bind, after every view has been found. The argument order
   * must match the call in bind. Many arguments share a type such as TextView or CheckBox, so a
   * swapped pair would still compile and silently cross two fields.
   */
  private FragmentMilabxPrintDialogBinding(@NonNull FrameLayout rootView,
      @NonNull TextView measurementsTextview, @NonNull Button printCancelBtn,
      @NonNull CheckBox printGraphCheckbox, @NonNull TextView printMeasurementNumberTv,
      @NonNull CheckBox printNotesCheckbox, @NonNull Button printOkBtn,
      @NonNull TextView printPagesNumberTv, @NonNull TextView printPagesTv,
      @NonNull CheckBox printPdfCheckbox, @NonNull EditText printPdfFromEt,
      @NonNull TextView printPdfFromTv, @NonNull EditText printPdfToEt,
      @NonNull TextView printPdfToTv, @NonNull LinearLayout printProgressLayout,
      @NonNull CheckBox printTableCheckbox, @NonNull EditText printTableFromEt,
      @NonNull TextView printTableFromTv, @NonNull EditText printTableToEt,
      @NonNull TextView printTableToTv, @NonNull TextView printTitle) {
    this.rootView = rootView;
    this.measurementsTextview = measurementsTextview;
    this.printCancelBtn = printCancelBtn;
    this.printGraphCheckbox = printGraphCheckbox;
    this.printMeasurementNumberTv = printMeasurementNumberTv;
    this.printNotesCheckbox = printNotesCheckbox;
    this.printOkBtn = printOkBtn;
    this.printPagesNumberTv = printPagesNumberTv;
    this.printPagesTv = printPagesTv;
    this.printPdfCheckbox = printPdfCheckbox;
    this.printPdfFromEt = printPdfFromEt;
    this.printPdfFromTv = printPdfFromTv;
    this.printPdfToEt = printPdfToEt;
    this.printPdfToTv = printPdfToTv;
    this.printProgressLayout = printProgressLayout;
    this.printTableCheckbox = printTableCheckbox;
    this.printTableFromEt = printTableFromEt;
    this.printTableFromTv = printTableFromTv;
    this.printTableToEt = printTableToEt;
    this.printTableToTv = printTableToTv;
    this.printTitle = printTitle;
  }

  /**
   * Returns the same view given to bind, never a parent passed to inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere. The caller must place it in a hierarchy.
   */
  @NonNull
  public static FragmentMilabxPrintDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent lets the inflater build layout params for the root. When attachToParent is
   * true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static FragmentMilabxPrintDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here and attaches by hand so the returned View stays the layout root. With
    // true, LayoutInflater would return the parent, and bind would then search and cast the wrong
    // view.
    View root = inflater.inflate(R.layout.fragment_milabx_print_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view inflated elsewhere if it is a FrameLayout with every required id below it.
   * Lookups run in a fixed order, so the reported id is the first missing one in that order, not
   * necessarily the only one.
   */
  @NonNull
  public static FragmentMilabxPrintDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Any failed lookup breaks out of this labeled block and skips the return. id still holds the
    // failing value, which the code after the block turns into a message.
    missingId: {
      id = R.id.measurements__textview;
      // findChildViewById searches below rootView, so an id set on the root itself would not
      // match. If the id is on a view of another class, the assignment to this typed local throws
      // ClassCastException instead of returning null.
      TextView measurementsTextview = ViewBindings.findChildViewById(rootView, id);
      if (measurementsTextview == null) {
        break missingId;
      }

      id = R.id.print_cancel_btn;
      Button printCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (printCancelBtn == null) {
        break missingId;
      }

      id = R.id.print_graph_checkbox;
      CheckBox printGraphCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (printGraphCheckbox == null) {
        break missingId;
      }

      id = R.id.print_measurement_number_tv;
      TextView printMeasurementNumberTv = ViewBindings.findChildViewById(rootView, id);
      if (printMeasurementNumberTv == null) {
        break missingId;
      }

      id = R.id.print_notes_checkbox;
      CheckBox printNotesCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (printNotesCheckbox == null) {
        break missingId;
      }

      id = R.id.print_ok_btn;
      Button printOkBtn = ViewBindings.findChildViewById(rootView, id);
      if (printOkBtn == null) {
        break missingId;
      }

      id = R.id.print_pages_number_tv;
      TextView printPagesNumberTv = ViewBindings.findChildViewById(rootView, id);
      if (printPagesNumberTv == null) {
        break missingId;
      }

      id = R.id.print_pages_tv;
      TextView printPagesTv = ViewBindings.findChildViewById(rootView, id);
      if (printPagesTv == null) {
        break missingId;
      }

      id = R.id.print_pdf_checkbox;
      CheckBox printPdfCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (printPdfCheckbox == null) {
        break missingId;
      }

      id = R.id.print_pdf_from_et;
      EditText printPdfFromEt = ViewBindings.findChildViewById(rootView, id);
      if (printPdfFromEt == null) {
        break missingId;
      }

      id = R.id.print_pdf_from_tv;
      TextView printPdfFromTv = ViewBindings.findChildViewById(rootView, id);
      if (printPdfFromTv == null) {
        break missingId;
      }

      id = R.id.print_pdf_to_et;
      EditText printPdfToEt = ViewBindings.findChildViewById(rootView, id);
      if (printPdfToEt == null) {
        break missingId;
      }

      id = R.id.print_pdf_to_tv;
      TextView printPdfToTv = ViewBindings.findChildViewById(rootView, id);
      if (printPdfToTv == null) {
        break missingId;
      }

      id = R.id.print_progress_layout;
      LinearLayout printProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (printProgressLayout == null) {
        break missingId;
      }

      id = R.id.print_table_checkbox;
      CheckBox printTableCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (printTableCheckbox == null) {
        break missingId;
      }

      id = R.id.print_table_from_et;
      EditText printTableFromEt = ViewBindings.findChildViewById(rootView, id);
      if (printTableFromEt == null) {
        break missingId;
      }

      id = R.id.print_table_from_tv;
      TextView printTableFromTv = ViewBindings.findChildViewById(rootView, id);
      if (printTableFromTv == null) {
        break missingId;
      }

      id = R.id.print_table_to_et;
      EditText printTableToEt = ViewBindings.findChildViewById(rootView, id);
      if (printTableToEt == null) {
        break missingId;
      }

      id = R.id.print_table_to_tv;
      TextView printTableToTv = ViewBindings.findChildViewById(rootView, id);
      if (printTableToTv == null) {
        break missingId;
      }

      id = R.id.print_title;
      TextView printTitle = ViewBindings.findChildViewById(rootView, id);
      if (printTitle == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeed. The cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new FragmentMilabxPrintDialogBinding((FrameLayout) rootView, measurementsTextview,
          printCancelBtn, printGraphCheckbox, printMeasurementNumberTv, printNotesCheckbox,
          printOkBtn, printPagesNumberTv, printPagesTv, printPdfCheckbox, printPdfFromEt,
          printPdfFromTv, printPdfToEt, printPdfToTv, printProgressLayout, printTableCheckbox,
          printTableFromEt, printTableFromTv, printTableToEt, printTableToTv, printTitle);
    }
    // getResourceName yields a package:type/entry name. For example, if only print_ok_btn were
    // absent, the first five lookups pass, id ends as R.id.print_ok_btn, and the message ends with
    // id/print_ok_btn.
    String missingId = rootView.getResources().getResourceName(id);
    // Because the throw comes before any construction, a caller can never receive a partly bound
    // instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
