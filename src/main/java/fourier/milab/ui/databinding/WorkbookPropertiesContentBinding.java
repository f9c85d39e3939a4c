/*
 * Gives typed, non-null access to the views of the workbook_properties_content layout, whose root
 * is a ScrollView. Callers either use one of the two inflate methods, which inflate the layout and
 * hand its root to bind, or call bind directly on a root they already hold. bind looks up each
 * required child id in turn and passes all of them to the private constructor, so an instance
 * exists only once every lookup has succeeded. The fields are final and set once, so a binding
 * always points at the same view objects. A fresh inflate gives fresh views.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.edittext.CustomEditText;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class WorkbookPropertiesContentBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. It is typed as ScrollView because bind casts the
   * root it receives to that class before constructing.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below holds the view that bind found under one R.id. None is null, because
   * bind throws before construction if any lookup returns null.
   */
  @NonNull
  public final TextView categoryTitle;

  @NonNull
  public final Switch checkboxEditable;

  @NonNull
  public final CustomEditText customEditTextDescription;

  @NonNull
  public final EditText editTextName;

  @NonNull
  public final TextView gradeTitle;

  @NonNull
  public final GridLayout gridLayoutSave;

  @NonNull
  public final ImageButton imageButtonThumn1;

  @NonNull
  public final ImageButton imageButtonThumn2;

  @NonNull
  public final ImageButton imageButtonThumn3;

  @NonNull
  public final ImageButton imageButtonWorkbookIcon;

  @NonNull
  public final ImageButton imageButtonWorkgroupIdHelp;

  @NonNull
  public final ImageView imageViewThumn1Delete;

  @NonNull
  public final ImageView imageViewThumn2Delete;

  @NonNull
  public final ImageView imageViewThumn3Delete;

  @NonNull
  public final ImageView imageViewWorkbookIconDelete;

  @NonNull
  public final RelativeLayout layoutCategory;

  @NonNull
  public final RelativeLayout layoutDescription;

  @NonNull
  public final RelativeLayout layoutIcon;

  @NonNull
  public final RelativeLayout layoutName;

  @NonNull
  public final LinearLayout layoutPreviewImages;

  @NonNull
  public final NiceSpinner spinnerCategory;

  @NonNull
  public final TextView spinnerGrade;

  @NonNull
  public final TextView textViewDescriptionTitle;

  @NonNull
  public final TextView textViewDetailsSize;

  @NonNull
  public final TextView textViewIcon;

  @NonNull
  public final TextView textViewNameTileSize;

  @NonNull
  public final TextView textViewNameTitle;

  @NonNull
  public final EditText workgroupId;

  @NonNull
  public final TextView workgroupIdTitle;

  @NonNull
  public final RelativeLayout workgroupSection;

  /**
   * Private, so the only way in is bind, which has already checked every argument against null.
   * The constructor does no checks of its own and stores each view in the field of the same name.
   */
  private WorkbookPropertiesContentBinding(@NonNull ScrollView rootView,
      @NonNull TextView categoryTitle, @NonNull Switch checkboxEditable,
      @NonNull CustomEditText customEditTextDescription, @NonNull EditText editTextName,
      @NonNull TextView gradeTitle, @NonNull GridLayout gridLayoutSave,
      @NonNull ImageButton imageButtonThumn1, @NonNull ImageButton imageButtonThumn2,
      @NonNull ImageButton imageButtonThumn3, @NonNull ImageButton imageButtonWorkbookIcon,
      @NonNull ImageButton imageButtonWorkgroupIdHelp, @NonNull ImageView imageViewThumn1Delete,
      @NonNull ImageView imageViewThumn2Delete, @NonNull ImageView imageViewThumn3Delete,
      @NonNull ImageView imageViewWorkbookIconDelete, @NonNull RelativeLayout layoutCategory,
      @NonNull RelativeLayout layoutDescription, @NonNull RelativeLayout layoutIcon,
      @NonNull RelativeLayout layoutName, @NonNull LinearLayout layoutPreviewImages,
      @NonNull NiceSpinner spinnerCategory, @NonNull TextView spinnerGrade,
      @NonNull TextView textViewDescriptionTitle, @NonNull TextView textViewDetailsSize,
      @NonNull TextView textViewIcon, @NonNull TextView textViewNameTileSize,
      @NonNull TextView textViewNameTitle, @NonNull EditText workgroupId,
      @NonNull TextView workgroupIdTitle, @NonNull RelativeLayout workgroupSection) {
    // Plain assignments in parameter order. A new field needs four matching pieces: a parameter
    // here, an assignment, a lookup in bind, and an argument in bind's constructor call.
    this.rootView = rootView;
    this.categoryTitle = categoryTitle;
    this.checkboxEditable = checkboxEditable;
    this.customEditTextDescription = customEditTextDescription;
    this.editTextName = editTextName;
    this.gradeTitle = gradeTitle;
    this.gridLayoutSave = gridLayoutSave;
    this.imageButtonThumn1 = imageButtonThumn1;
    this.imageButtonThumn2 = imageButtonThumn2;
    this.imageButtonThumn3 = imageButtonThumn3;
    this.imageButtonWorkbookIcon = imageButtonWorkbookIcon;
    this.imageButtonWorkgroupIdHelp = imageButtonWorkgroupIdHelp;
    this.imageViewThumn1Delete = imageViewThumn1Delete;
    this.imageViewThumn2Delete = imageViewThumn2Delete;
    this.imageViewThumn3Delete = imageViewThumn3Delete;
    this.imageViewWorkbookIconDelete = imageViewWorkbookIconDelete;
    this.layoutCategory = layoutCategory;
    this.layoutDescription = layoutDescription;
    this.layoutIcon = layoutIcon;
    this.layoutName = layoutName;
    this.layoutPreviewImages = layoutPreviewImages;
    this.spinnerCategory = spinnerCategory;
    this.spinnerGrade = spinnerGrade;
    this.textViewDescriptionTitle = textViewDescriptionTitle;
    this.textViewDetailsSize = textViewDetailsSize;
    this.textViewIcon = textViewIcon;
    this.textViewNameTileSize = textViewNameTileSize;
    this.textViewNameTitle = textViewNameTitle;
    this.workgroupId = workgroupId;
    this.workgroupIdTitle = workgroupIdTitle;
    this.workgroupSection = workgroupSection;
  }

  /**
   * Satisfies ViewBinding with a narrowed return type, so callers get the ScrollView without a
   * cast. It is the same object that was passed to bind.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WorkbookPropertiesContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached. The caller must add it somewhere, for example with setContentView or addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WorkbookPropertiesContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed, but attachment here is always false. LayoutInflater then uses the
    // parent only to build the root's layout parameters, and any requested attachment is done by
    // the explicit addView below. This keeps root as the inflated ScrollView, whereas
    // LayoutInflater would return the parent if it did the attaching itself.
    View root = inflater.inflate(R.layout.workbook_properties_content, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing id is reported even though the view has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Works on any root view, not only one from inflate. The root must be a ScrollView; otherwise
   * the cast at construction throws ClassCastException, and only after all lookups have succeeded.
   */
  @NonNull
  public static WorkbookPropertiesContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before every lookup, so when a lookup returns null and the break leaves this
    // block, id still names the missing view. The lookups run in a fixed order and stop at the
    // first failure, so only one missing view is reported even if several are absent.
    missingId: {
      id = R.id.category_title;
      // findChildViewById searches below rootView for the id and returns the view typed to the
      // local variable. A view with this id but of an unrelated class fails here with
      // ClassCastException rather than with the missing-view error.
      TextView categoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitle == null) {
        break missingId;
      }

      // Example: if category_title is found but checkbox_Editable is not, id holds
      // R.id.checkbox_Editable at the break. The exception message then ends with that id's
      // resource name.
      id = R.id.checkbox_Editable;
      Switch checkboxEditable = ViewBindings.findChildViewById(rootView, id);
      if (checkboxEditable == null) {
        break missingId;
      }

      id = R.id.customEditText_Description;
      CustomEditText customEditTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (customEditTextDescription == null) {
        break missingId;
      }

      id = R.id.editText_Name;
      EditText editTextName = ViewBindings.findChildViewById(rootView, id);
      if (editTextName == null) {
        break missingId;
      }

      id = R.id.grade_title;
      TextView gradeTitle = ViewBindings.findChildViewById(rootView, id);
      if (gradeTitle == null) {
        break missingId;
      }

      id = R.id.gridLayout_Save;
      GridLayout gridLayoutSave = ViewBindings.findChildViewById(rootView, id);
      if (gridLayoutSave == null) {
        break missingId;
      }

      id = R.id.imageButton_Thumn1;
      ImageButton imageButtonThumn1 = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonThumn1 == null) {
        break missingId;
      }

      id = R.id.imageButton_Thumn2;
      ImageButton imageButtonThumn2 = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonThumn2 == null) {
        break missingId;
      }

      id = R.id.imageButton_Thumn3;
      ImageButton imageButtonThumn3 = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonThumn3 == null) {
        break missingId;
      }

      id = R.id.imageButton_WorkbookIcon;
      ImageButton imageButtonWorkbookIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonWorkbookIcon == null) {
        break missingId;
      }

      id = R.id.imageButton_WorkgroupId_Help;
      ImageButton imageButtonWorkgroupIdHelp = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonWorkgroupIdHelp == null) {
        break missingId;
      }

      id = R.id.imageView_Thumn1_Delete;
      ImageView imageViewThumn1Delete = ViewBindings.findChildViewById(rootView, id);
      if (imageViewThumn1Delete == null) {
        break missingId;
      }

      id = R.id.imageView_Thumn2_Delete;
      ImageView imageViewThumn2Delete = ViewBindings.findChildViewById(rootView, id);
      if (imageViewThumn2Delete == null) {
        break missingId;
      }

      id = R.id.imageView_Thumn3_Delete;
      ImageView imageViewThumn3Delete = ViewBindings.findChildViewById(rootView, id);
      if (imageViewThumn3Delete == null) {
        break missingId;
      }

      id = R.id.imageView_WorkbookIcon_Delete;
      ImageView imageViewWorkbookIconDelete = ViewBindings.findChildViewById(rootView, id);
      if (imageViewWorkbookIconDelete == null) {
        break missingId;
      }

      id = R.id.layout_Category;
      RelativeLayout layoutCategory = ViewBindings.findChildViewById(rootView, id);
      if (layoutCategory == null) {
        break missingId;
      }

      id = R.id.layout_Description;
      RelativeLayout layoutDescription = ViewBindings.findChildViewById(rootView, id);
      if (layoutDescription == null) {
        break missingId;
      }

      id = R.id.layout_Icon;
      RelativeLayout layoutIcon = ViewBindings.findChildViewById(rootView, id);
      if (layoutIcon == null) {
        break missingId;
      }

      id = R.id.layout_Name;
      RelativeLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      id = R.id.layout_PreviewImages;
      LinearLayout layoutPreviewImages = ViewBindings.findChildViewById(rootView, id);
      if (layoutPreviewImages == null) {
        break missingId;
      }

      id = R.id.spinner_Category;
      NiceSpinner spinnerCategory = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCategory == null) {
        break missingId;
      }

      id = R.id.spinner_grade;
      TextView spinnerGrade = ViewBindings.findChildViewById(rootView, id);
      if (spinnerGrade == null) {
        break missingId;
      }

      id = R.id.textView_DescriptionTitle;
      TextView textViewDescriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescriptionTitle == null) {
        break missingId;
      }

      id = R.id.textView_DetailsSize;
      TextView textViewDetailsSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewDetailsSize == null) {
        break missingId;
      }

      id = R.id.textView_Icon;
      TextView textViewIcon = ViewBindings.findChildViewById(rootView, id);
      if (textViewIcon == null) {
        break missingId;
      }

      id = R.id.textView_NameTileSize;
      TextView textViewNameTileSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewNameTileSize == null) {
        break missingId;
      }

      id = R.id.textView_NameTitle;
      TextView textViewNameTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewNameTitle == null) {
        break missingId;
      }

      // This id is written without the underscore-separated prefix used by most ids around it. A
      // rename in the layout XML must be matched exactly here, or the lookup returns null and bind
      // throws.
      id = R.id.workgroupId;
      EditText workgroupId = ViewBindings.findChildViewById(rootView, id);
      if (workgroupId == null) {
        break missingId;
      }

      id = R.id.workgroupId_Title;
      TextView workgroupIdTitle = ViewBindings.findChildViewById(rootView, id);
      if (workgroupIdTitle == null) {
        break missingId;
      }

      id = R.id.workgroup_Section;
      RelativeLayout workgroupSection = ViewBindings.findChildViewById(rootView, id);
      if (workgroupSection == null) {
        break missingId;
      }

      // Reached only when every lookup above has returned a view. The cast to ScrollView is what
      // enforces the root type stored in rootView and returned by getRoot.
      return new WorkbookPropertiesContentBinding((ScrollView) rootView, categoryTitle,
          checkboxEditable, customEditTextDescription, editTextName, gradeTitle, gridLayoutSave,
          imageButtonThumn1, imageButtonThumn2, imageButtonThumn3, imageButtonWorkbookIcon,
          imageButtonWorkgroupIdHelp, imageViewThumn1Delete, imageViewThumn2Delete,
          imageViewThumn3Delete, imageViewWorkbookIconDelete, layoutCategory, layoutDescription,
          layoutIcon, layoutName, layoutPreviewImages, spinnerCategory, spinnerGrade,
          textViewDescriptionTitle, textViewDetailsSize, textViewIcon, textViewNameTileSize,
          textViewNameTitle, workgroupId, workgroupIdTitle, workgroupSection);
    }
    // Runs only after a break, with id holding the first missing view. getResourceName turns it
    // into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a partly
    // bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
