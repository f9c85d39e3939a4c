/*
 * Edits the properties of the workbook that the workbook builder currently holds as active: name,
 * description, category, grade levels, the workgroup-store flag with its id, and one icon plus
 * three thumbnail images. onCreateView inflates the layout and decides whether the current user
 * may edit. It loads any stored images from the workbook's folder and wires listeners that write
 * each edit straight into the shared activeBook object. Image buttons start the crop activity with
 * request codes 28 to 31. onActivityResult then saves the returned bytes through
 * saveImageToInternalStorage, or takes a returned URI, and refreshes the preview. Each image path
 * field holds either a name relative to the workbook folder or an absolute path, and the delete
 * handlers use isAbsolute to tell which.
 */
package fourier.milab.ui.workbook.fragment.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.crop.MiLABXCropMainActivity;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.FileManager;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookViewHolder;
import fourier.milab.ui.workbook.fragment.adapter.MultiSelectSpinnerAdapter;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most state lives in activeBook, which is the same object the builder hands out, so every
 * listener mutates the builder's workbook directly; nothing in this class writes it to the
 * database.
 */
public class MiLABXWorkbookPropertiesFragment extends Fragment {
    private static final String TAG = MiLABXWorkbookPropertiesFragment.class.getSimpleName();

    /**
     * Resource ids of the detail rows; all are gathered into details_normal_mode so setVisibility
     * can show every row in one pass.
     */
    static final int layout_ResId_Name = R.id.layout_Name;
    static final int layout_ResId_Description = R.id.layout_Description;
    static final int layout_ResId_Category = R.id.layout_Category;
    static final int layout_ResId_Icon = R.id.layout_Icon;
    static final int layout_ResId_PreviewImages = R.id.layout_PreviewImages;

    //list of views to be shown in normal mode
    static int[] details_normal_mode = new int[]{
            layout_ResId_Name,
            layout_ResId_Category,
            layout_ResId_Description,
            layout_ResId_Icon,
            layout_ResId_PreviewImages,
    };

    /**
     * Applied as a LengthFilter on the name field, so typing cannot push the live character
     * counter past 42.
     */
    public static final int MAX_WORKBOOK_NAME_LENGTH = 42;

    /**
     * Category labels in spinner order; the index the spinner reports is turned back into a label
     * through this list.
     */
    List<String> list_Categories = new ArrayList<String>();

    /**
     * Image path fields start as generated names relative to the workbook folder, stored without
     * the ".png" suffix. A crop result replaces one with the absolute path it produced, and
     * deleting the image resets it to the generated name.
     */
    String workbookIconPath = "";
    String workbookThumbPath1 = "";
    String workbookThumbPath2 = "";
    String workbookThumbPath3 = "";
    /**
     * Taken from resources_name, or from a generated archive name when that is null or empty.
     */
    String datafilePath = "";

    /**
     * Set by newInstance and fetched again in onCreateView if still null; every text, spinner and
     * switch listener writes into it.
     */
    MiLABXDBHandler.Workbook activeBook;

	/**
	 * Root of the inflated layout, kept so listeners and onActivityResult can look up children; it
	 * is null until onCreateView has run.
	 */
	View	view;
    EditText editText_Name;
    EditText textView_WorkgroupId;

    /**
     * Plain text view that acts as a drop-down; clicking it opens the multi-select popup and its
     * text lists the chosen grades.
     */
    private TextView spinnerGradeTextView;
    private List<String> gradeLevels;
    /**
     * Parallel to gradeLevels: entry i is true when gradeLevels.get(i) is chosen. The same array
     * instance is passed to MultiSelectSpinnerAdapter and read back when the popup is dismissed.
     */
    private boolean[] selectedGradeLevels;

	/**
	 * Delete icons start hidden and become visible only for an image file found on disk while the
	 * view is built.
	 */
	ImageView imageView_Thumb1_Delete;
    ImageView imageView_Thumb2_Delete;
    ImageView imageView_Thumb3_Delete;
    ImageView imageView_WorkbookIcon_Delete;
    EditText customEditText_Description;

    /**
     * Maps each category label to a topic id string; both the label list and this map are filled
     * together in onCreateView.
     */
    HashMap<String, String> topicIdsHash = new HashMap<String, String>();
    /**
     * Copy of activeBook.state taken in onCreateView; while it is WS_UNKNOWN, no stored images are
     * loaded.
     */
    MiLABXDBHandler.Workbook.EnumWorkbookState state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN;

    /**
     * Checks fields in a fixed order: the workgroup id (only when the workgroup store is on), then
     * the name, then the description. The first empty one gets a red border and the method
     * returns, so later fields keep whatever border they had. For example, with the store on and
     * an empty id, only the id turns red, even if the name is empty too. Fields that pass get a
     * white border. It reads the EditTexts, not activeBook, so calling it before the watcher
     * stores the new text still checks the current text.
     */
    private void validateFields() {
        if (activeBook.isWorkgroupStore) {
            String workgroupText = textView_WorkgroupId.getText().toString();
            if (workgroupText.length() == 0) {
                textView_WorkgroupId.setBackgroundResource(R.drawable.mlx_background_border_red);
                return;
            } else {
                textView_WorkgroupId.setBackgroundResource(R.drawable.mlx_background_border_white);
            }
        }
        String workbookName = editText_Name.getText().toString();
        if (workbookName.length() == 0) {
            editText_Name.setBackgroundResource(R.drawable.mlx_background_border_red);
            return;
        }
        else {
            editText_Name.setBackgroundResource(R.drawable.mlx_background_border_white);
        }

        String workbookDescription = customEditText_Description.getText().toString();
        if (workbookDescription.length() == 0) {
            customEditText_Description.setBackgroundResource(R.drawable.mlx_background_border_red);
            return;
        }
        else {
            customEditText_Description.setBackgroundResource(R.drawable.mlx_background_border_white);
        }

        // Folder for this workbook's images: storage root, workbooks folder name, workbook id,
        // then a separator, so a relative image name plus ".png" can be appended directly.
        String workbooksPath = AppUtils.geLocalStoragePath(getActivity()) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + activeBook.id + File.separator;

        if (((new File (workbooksPath + this.workbookThumbPath1 + ".png").exists()) ||
                (new File (this.workbookThumbPath1).exists())) &&
                !(new File (workbooksPath + this.workbookIconPath + ".png").exists())) {
            new File(this.workbookIconPath).exists();
        }
    }

    /**
     * Rebuilds the four grade labels and a fresh all-false selection array, then marks the indices
     * listed in activeBook.gradeLevels. Null entries and out-of-range values such as -1 or 4 are
     * skipped. For example, [0, 3] selects the first and the last label.
     */
    private void initializeGradeSpinnerData(Context context) {
        gradeLevels = new ArrayList<>();
        gradeLevels.add(context.getString(R.string.app_grade_kindergarten));
        gradeLevels.add(context.getString(R.string.app_grade_3rd_5));
        gradeLevels.add(context.getString(R.string.app_grade_middle_school));
        gradeLevels.add(context.getString(R.string.app_grade_high_school));
        selectedGradeLevels = new boolean[gradeLevels.size()];

        if (activeBook != null && activeBook.gradeLevels != null) {
            for (Integer level : activeBook.gradeLevels) {
                if (level != null && level >= 0 && level < selectedGradeLevels.length) {
                    selectedGradeLevels[level] = true;
                }
            }
        }
    }

    /**
     * Joins the selected labels in list order with ", ". For example, indices 1 and 2 give
     * "label1, label2". When nothing is selected, the text falls back to the grade-level
     * placeholder string.
     */
    private void updateGradeSpinnerText() {
        StringBuilder selectedText = new StringBuilder();
        for (int i = 0; i < selectedGradeLevels.length; i++) {
            if (selectedGradeLevels[i]) {
                if (selectedText.length() > 0) {
                    selectedText.append(", ");
                }
                selectedText.append(gradeLevels.get(i));
            }
        }
        if (selectedText.length() == 0) {
            spinnerGradeTextView.setText(R.string.app_grade_level);
        } else {
            spinnerGradeTextView.setText(selectedText.toString());
        }
    }

    /**
     * Opens a list of grade checkboxes under the grade text view, as wide as that view. Choices
     * are committed only on dismiss: the selected indices are collected in ascending order and
     * replace activeBook.gradeLevels, then the label is refreshed.
     */
    private void showGradeSelectionPopup() {
        hideKeyboard();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The system service lookup can return null; in that case no popup is shown and the
        // selection stays unchanged.
        if (inflater == null) {
            return;
        }

        View popupView = inflater.inflate(R.layout.popup_multiselect_spinner, null);

        RecyclerView recyclerView = popupView.findViewById(R.id.recycler_view_options);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        MultiSelectSpinnerAdapter adapter = new MultiSelectSpinnerAdapter(gradeLevels, selectedGradeLevels);
        recyclerView.setAdapter(adapter);

        // The width comes from the text view's current measured width, the height wraps the list,
        // and focusable true lets outside taps and Back dismiss it.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                spinnerGradeTextView.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // A background drawable is set so that outside touches dismiss the popup; a transparent
        // one keeps the inflated layout's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(() -> {
            // Builds a new list rather than editing the old one, so activeBook.gradeLevels ends up
            // holding exactly the checked indices.
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            for (int i = 0; i < selectedGradeLevels.length; i++) {
                if (selectedGradeLevels[i]) {
                    selectedIndices.add(i);
                }
            }
            // Without a workbook, the choice lives only in selectedGradeLevels and still shows in
            // the label.
            if (activeBook != null) {
                activeBook.gradeLevels = selectedIndices;
            }
            updateGradeSpinnerText();
        });

        popupWindow.showAsDropDown(spinnerGradeTextView);
    }

    /**
     * Uses the window token of whichever view has focus; when nothing is focused, the keyboard is
     * left alone.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Captures the active workbook at creation time; onCreateView fetches it again if the field is
     * still null, which covers instances created without this factory.
     */
    public static MiLABXWorkbookPropertiesFragment newInstance() {
        MiLABXWorkbookPropertiesFragment fragment = new MiLABXWorkbookPropertiesFragment();
        fragment.activeBook = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook();
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.workbook_properties_content, container, false);
        if (activeBook == null)
            activeBook = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook();
        // Without an activity, the bare layout is returned and no field is filled or wired.
        Activity activity = getActivity();
        if( activity == null )
            return view;

        // Guests and missing workbooks never get edit rights. Otherwise editing is allowed when
        // author_id equals the user's server id as a string, or when the state is WS_UNKNOWN or
        // WS_SAVED_LOCAL. For example, author_id "15" and server id 15 compare equal.
        boolean canEditWorkbook = false;
        if ((activeBook != null) && !MiLABXSharedPreferences.getLoginAsGuest(getActivity())) {
            Long currentUserId = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
            // The local user id is narrowed from long to int before the server id is looked up.
            int currentUserIdOnServer = MiLABXDataHandler.Database.getUserIdOnServer((int)currentUserId.longValue());

            canEditWorkbook = (activeBook.author_id.compareTo(String.valueOf(currentUserIdOnServer)) == 0) ||
                    (activeBook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN) ||
                    (activeBook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL);
        }

        // Every change, including text put in by switchWorkgroupStore, is copied into
        // activeBook.workgroup_id.
        textView_WorkgroupId = (EditText)view.findViewById(R.id.workgroupId);
        textView_WorkgroupId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                activeBook.workgroup_id = s.toString();
            }
        });

        editText_Name = (EditText)view.findViewById(R.id.editText_Name);
        customEditText_Description = (EditText)view.findViewById(R.id.customEditText_Description);

        // Must run before updateGradeSpinnerText, which reads the arrays this call allocates.
        initializeGradeSpinnerData(activity);
        spinnerGradeTextView = view.findViewById(R.id.spinner_grade);
        updateGradeSpinnerText();

        spinnerGradeTextView.setOnClickListener(v -> showGradeSelectionPopup());

        // Looked up before the null check so they exist to be hidden or shown in both the load and
        // read-only paths.
        imageView_WorkbookIcon_Delete = (ImageView)view.findViewById(R.id.imageView_WorkbookIcon_Delete);
        imageView_Thumb1_Delete = (ImageView)view.findViewById(R.id.imageView_Thumn1_Delete);
        imageView_Thumb2_Delete = (ImageView)view.findViewById(R.id.imageView_Thumn2_Delete);
        imageView_Thumb3_Delete = (ImageView)view.findViewById(R.id.imageView_Thumn3_Delete);
        if( activeBook != null ) {
            state = activeBook.state;
            // Each slot's name is derived from the workbook id and the file type. These are
            // relative names; ".png" is appended when the file is checked or shown.
            workbookIconPath = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                    AppUtils.EnumStoreFileTypes.en_activityIcon);
            workbookThumbPath1 = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                    AppUtils.EnumStoreFileTypes.en_Thumb1);
            workbookThumbPath2 = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                    AppUtils.EnumStoreFileTypes.en_Thumb2);
            workbookThumbPath3 = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                    AppUtils.EnumStoreFileTypes.en_Thumb3);

            // The resource archive name is the stored one when present, otherwise one generated
            // from the id and type.
            this.datafilePath = activeBook.resources_name;
            if(this.datafilePath == null || this.datafilePath.isEmpty())
                this.datafilePath = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                        AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);

            // All delete icons start hidden; each is shown below only if its image file exists.
            imageView_WorkbookIcon_Delete.setVisibility(View.GONE);
            imageView_Thumb1_Delete.setVisibility(View.GONE);
            imageView_Thumb2_Delete.setVisibility(View.GONE);
            imageView_Thumb3_Delete.setVisibility(View.GONE);
            // A WS_UNKNOWN workbook skips this block, so it shows no stored images and no delete
            // icons.
            if (state != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN) {
                String workbooksPath = AppUtils.geLocalStoragePath(activity) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + activeBook.id + File.separator;
                // Shows the stored icon and arms its delete icon only when the ".png" file is
                // present in the workbook folder.
                if (workbookIconPath != null && !workbookIconPath.isEmpty() &&
                        (new File(workbooksPath + this.workbookIconPath + ".png")).exists()) {
                    ((ImageView) view.findViewById(R.id.imageButton_WorkbookIcon))
                            .setImageURI(Uri.parse(workbooksPath + this.workbookIconPath + ".png"));

                    imageView_WorkbookIcon_Delete.setVisibility(View.VISIBLE);
                    imageView_WorkbookIcon_Delete.setOnClickListener(v -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(R.string.delete_image_dialog_message);
                        // On Yes, the file is deleted at the field's absolute path if a crop set
                        // one, otherwise at folder plus name plus ".png". The preview is cleared,
                        // the field is reset to the generated name, and the delete icon is hidden.
                        // No only closes the dialog.
                        builder.setPositiveButton(R.string.common_yes, (dialog, which) -> {
                            FileManager.deleteTarget(new File(this.workbookIconPath).isAbsolute() ?
                                    this.workbookIconPath : workbooksPath + this.workbookIconPath + ".png");
                            ((ImageView) view.findViewById(R.id.imageButton_WorkbookIcon)).setImageURI(null);
                            this.workbookIconPath = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                                    AppUtils.EnumStoreFileTypes.en_activityIcon);
                            // The icon's delete button is set to GONE here, while the thumbnail
                            // handlers use INVISIBLE and keep the button's layout space.
                            imageView_WorkbookIcon_Delete.setVisibility(View.GONE);
                            dialog.dismiss();
                        });

                        builder.setNegativeButton(R.string.common_no, (dialog, which) -> {
                            dialog.dismiss();
                        });

                        AlertDialog dialog = builder.show();
                    });
                }

                // First thumbnail: same show, confirm and delete pattern as the icon, keyed on
                // workbookThumbPath1.
                if (workbookThumbPath1 != null && !workbookThumbPath1.isEmpty() &&
                        (new File(workbooksPath + this.workbookThumbPath1 + ".png")).exists()) {
                    ((ImageView) view.findViewById(R.id.imageButton_Thumn1))
                            .setImageURI(Uri.parse(workbooksPath + this.workbookThumbPath1 + ".png"));

                    imageView_Thumb1_Delete.setVisibility(View.VISIBLE);
                    imageView_Thumb1_Delete.setOnClickListener(v -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(R.string.delete_image_dialog_message);
                        builder.setPositiveButton(R.string.common_yes, (dialog, which) -> {
                            FileManager.deleteTarget(new File(this.workbookThumbPath1).isAbsolute() ?
                                    this.workbookThumbPath1 : workbooksPath + this.workbookThumbPath1 + ".png");
                            ((ImageView) view.findViewById(R.id.imageButton_Thumn1)).setImageURI(null);
                            // Resetting to the generated name means a later delete, or a check in
                            // validateFields, looks in the workbook folder again.
                            this.workbookThumbPath1 = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                                    AppUtils.EnumStoreFileTypes.en_Thumb1);
                            imageView_Thumb1_Delete.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        });

                        builder.setNegativeButton(R.string.common_no, (dialog, which) -> {
                            dialog.dismiss();
                        });

                        AlertDialog dialog = builder.show();
                    });
                }

                // Second thumbnail: same pattern, written with an anonymous listener that reads
                // the fields without a this prefix.
                if (workbookThumbPath2 != null && !workbookThumbPath2.isEmpty() &&
                        (new File(workbooksPath + this.workbookThumbPath2 + ".png")).exists()) {
                    ((ImageView) view.findViewById(R.id.imageButton_Thumn2))
                            .setImageURI(Uri.parse(workbooksPath + this.workbookThumbPath2 + ".png"));

                    imageView_Thumb2_Delete.setVisibility(View.VISIBLE);
                    imageView_Thumb2_Delete.setOnClickListener(v -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(R.string.delete_image_dialog_message);
                        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileManager.deleteTarget(new File(workbookThumbPath2).isAbsolute() ?
                                        workbookThumbPath2 : workbooksPath + workbookThumbPath2 + ".png");
                                ((ImageView) view.findViewById(R.id.imageButton_Thumn2)).setImageURI(null);
                                workbookThumbPath2 = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                                        AppUtils.EnumStoreFileTypes.en_Thumb2);
                                imageView_Thumb2_Delete.setVisibility(View.INVISIBLE);
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(R.string.common_no, (dialog, which) -> {
                            dialog.dismiss();
                        });

                        AlertDialog dialog = builder.show();
                    });
                }

                // Third thumbnail: same pattern, keyed on workbookThumbPath3.
                if (workbookThumbPath3 != null && !workbookThumbPath3.isEmpty() &&
                        (new File(workbooksPath + this.workbookThumbPath3 + ".png")).exists()) {
                    ((ImageView) view.findViewById(R.id.imageButton_Thumn3))
                            .setImageURI(Uri.parse(workbooksPath + this.workbookThumbPath3 + ".png"));

                    imageView_Thumb3_Delete.setVisibility(View.VISIBLE);
                    imageView_Thumb3_Delete.setOnClickListener(v -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(R.string.delete_image_dialog_message);
                        builder.setPositiveButton(R.string.common_yes, (dialog, which) -> {
                            FileManager.deleteTarget(new File(this.workbookThumbPath3).isAbsolute() ?
                                    this.workbookThumbPath3 : workbooksPath + this.workbookThumbPath3 + ".png");
                            ((ImageView) view.findViewById(R.id.imageButton_Thumn3)).setImageURI(null);
                            this.workbookThumbPath3 = AppUtils.getFileNameBasedOnType(activity, activeBook.id,
                                    AppUtils.EnumStoreFileTypes.en_Thumb3);
                            imageView_Thumb3_Delete.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        });

                        builder.setNegativeButton(R.string.common_no, (dialog, which) -> {
                            dialog.dismiss();
                        });

                        AlertDialog dialog = builder.show();
                    });
                }
            }
        }

        // Each label is added to the spinner list and paired with its topic id string in
        // topicIdsHash; the order of the adds is the order shown in the spinner.
        list_Categories.add(getString(R.string.app_category_biology));
        topicIdsHash.put(getString(R.string.app_category_biology),"4");

        list_Categories.add(getString(R.string.app_category_chemistry));
        topicIdsHash.put(getString(R.string.app_category_chemistry),"3");

        list_Categories.add(getString(R.string.app_category_energy));
        topicIdsHash.put(getString(R.string.app_category_energy), "5");

        list_Categories.add(getString(R.string.app_category_environmental_science));
	    topicIdsHash.put(getString(R.string.app_category_environmental_science), "1");

        list_Categories.add(getString(R.string.app_category_math));
        topicIdsHash.put(getString(R.string.app_category_math),"7");

        list_Categories.add(getString(R.string.app_category_physics));
        topicIdsHash.put(getString(R.string.app_category_physics),"6");

        list_Categories.add(getString(R.string.app_category_human_body));
        topicIdsHash.put(getString(R.string.app_category_human_body),"2");


        // Locally saved workbooks get their detail rows shown here; setVisibility is called again
        // further down for every non-null workbook.
        if (activeBook != null && (activeBook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL))
            setVisibility( view );

        // Without a workbook, the fields stay empty and no edit listeners are attached.
        if (activeBook == null)
            return view;

        // The counter starts at the stored name's length and is kept current by the name watcher.
        TextView nameSize = (TextView)view.findViewById(R.id.textView_NameTileSize);
        nameSize.setText(String.valueOf(this.activeBook.name.length()));

        // The text is set before the watcher is added, so loading the name neither runs
        // validateFields nor writes back to activeBook.
        editText_Name.setText(this.activeBook.name);
        // The filter is installed after the text is set, so it limits later edits to 42 characters
        // rather than cutting the loaded name.
        editText_Name.setFilters( new InputFilter[] {
                new InputFilter.LengthFilter( MAX_WORKBOOK_NAME_LENGTH )
        });

        // On each edit, the counter is refreshed, the fields are validated, and then the new name
        // is stored in the workbook.
        editText_Name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView nameSize = (TextView)view.findViewById(R.id.textView_NameTileSize);
                nameSize.setText(String.valueOf(s.toString().length()));
                validateFields();
                activeBook.name = s.toString();
            }
        });

        // The description counter and watcher mirror the name handling, without a length filter.
        TextView detailsSize = (TextView)view.findViewById(R.id.textView_DetailsSize);
        detailsSize.setText(String.valueOf(this.activeBook.description.length()));

        customEditText_Description.setText(this.activeBook.description);
        customEditText_Description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView detailsSize = (TextView)view.findViewById(R.id.textView_DetailsSize);
                detailsSize.setText(String.valueOf(s.toString().length()));
                validateFields();
                activeBook.description = s.toString();
            }
        });

        // The spinner shows list_Categories; the stored category is turned into its label and then
        // into an index, and indexOf gives -1 when that label is not in the list.
        NiceSpinner niceSpinner = (NiceSpinner) view.findViewById(R.id.spinner_Category);
        niceSpinner.attachDataSource(list_Categories);

        String category_Name = AppUtils.TEXT_FROM_TOPIC_ID(this.activeBook.category);
        int categoriesIndex = list_Categories.indexOf(category_Name);
        ((NiceSpinner) view.findViewById(R.id.spinner_Category)).setSelectedIndex(categoriesIndex);
        ((NiceSpinner) view.findViewById(R.id.spinner_Category)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen label is turned back into a topic id and stored as the workbook's
                // category.
                activeBook.category = AppUtils.TOPIC_ID_FROM_TEXT(list_Categories.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each image button first stores its slot number in crop_to_id (0 for the icon, 1 to 3 for
        // the thumbnails). It then starts the crop activity with request codes 28 to 31, which
        // pick the matching branch in onActivityResult.
        view.findViewById(R.id.imageButton_WorkbookIcon).setOnClickListener(view -> {
            activeBook.crop_to_id = 0;
            Intent intent = new Intent(activity, MiLABXCropMainActivity.class);
            startActivityForResult(intent, 28);
        });
        view.findViewById(R.id.imageButton_Thumn1).setOnClickListener(view -> {
            activeBook.crop_to_id = 1;
            Intent intent = new Intent(activity, MiLABXCropMainActivity.class);
            startActivityForResult(intent, 29);
        });
        view.findViewById(R.id.imageButton_Thumn2).setOnClickListener(view -> {
            activeBook.crop_to_id = 2;
            Intent intent = new Intent(activity, MiLABXCropMainActivity.class);
            startActivityForResult(intent, 30);
        });
        view.findViewById(R.id.imageButton_Thumn3).setOnClickListener(view -> {
            activeBook.crop_to_id = 3;
            Intent intent = new Intent(activity, MiLABXCropMainActivity.class);
            startActivityForResult(intent, 31);
        });

        // setChecked runs before a listener exists, so it fires no callback. When the flag is on,
        // switchWorkgroupStore is called directly to fill the id and set the label; when it is
        // off, the switch keeps its layout text.
        final Switch checkbox_Editable = (Switch) view.findViewById(R.id.checkbox_Editable);
        checkbox_Editable.setChecked( activeBook.isWorkgroupStore );
        if (activeBook.isWorkgroupStore) {
            switchWorkgroupStore(checkbox_Editable, true);
        }

        // Turning the switch off clears workgroup_id after the views are hidden. The hidden id
        // field keeps its text, so turning it back on shows that old text while the stored id
        // stays empty.
        checkbox_Editable.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    switchWorkgroupStore(buttonView, isChecked);
                    if (!isChecked) {
                        activeBook.workgroup_id = "";
                    }
                }
        );

        // Sets the same visibility that switchWorkgroupStore applies, so the unchecked case, where
        // that method is not called, also hides the workgroup views.
        view.findViewById(R.id.workgroupId_Title).setVisibility(activeBook.isWorkgroupStore ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.workgroupId).setVisibility(activeBook.isWorkgroupStore ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.imageButton_WorkgroupId_Help).setVisibility(
                activeBook.isWorkgroupStore ? View.VISIBLE : View.GONE);

        // Makes every detail row visible and wires the help icon's tooltip.
        setVisibility(view);
        setTooltips(view);

        // read-only when the workbook is published and not editable by the current user, or is in review
        if (activeBook.state != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL &&
                activeBook.state != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN &&
                (!canEditWorkbook ||
                activeBook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_IN_REVIEW)) {
            // The delete icons are looked up again and forced to GONE, overriding any shown while
            // images loaded. The switch is hidden and the image buttons are disabled, so no crop
            // can be started.
            textView_WorkgroupId.setEnabled(false);
            customEditText_Description.setEnabled(false);
            editText_Name.setEnabled(false);
            imageView_WorkbookIcon_Delete = (ImageView) view.findViewById(R.id.imageView_WorkbookIcon_Delete);
            imageView_WorkbookIcon_Delete.setVisibility(View.GONE);
            imageView_Thumb1_Delete = (ImageView) view.findViewById(R.id.imageView_Thumn1_Delete);
            imageView_Thumb1_Delete.setVisibility(View.GONE);
            imageView_Thumb2_Delete = (ImageView) view.findViewById(R.id.imageView_Thumn2_Delete);
            imageView_Thumb2_Delete.setVisibility(View.GONE);
            imageView_Thumb3_Delete = (ImageView) view.findViewById(R.id.imageView_Thumn3_Delete);
            imageView_Thumb3_Delete.setVisibility(View.GONE);
            ((NiceSpinner) view.findViewById(R.id.spinner_Category)).setEnabled(false);
            ((Switch) view.findViewById(R.id.checkbox_Editable)).setVisibility(View.GONE);

            ((ImageView) view.findViewById(R.id.imageButton_WorkbookIcon)).setEnabled(false);
            ((ImageView) view.findViewById(R.id.imageButton_Thumn1)).setEnabled(false);
            ((ImageView) view.findViewById(R.id.imageButton_Thumn2)).setEnabled(false);
            ((ImageView) view.findViewById(R.id.imageButton_Thumn3)).setEnabled(false);
        }

		return view;
	}

    /**
     * Stores the flag on the workbook and shows or hides the three workgroup views to match. When
     * the flag is on and an id is stored, it puts that id in the field, which makes the id watcher
     * write the same value back. It then labels the switch local_store when on and global_store
     * when off.
     */
    private void switchWorkgroupStore(CompoundButton buttonView, boolean isChecked) {
        activeBook.isWorkgroupStore = isChecked;

        view.findViewById(R.id.workgroupId_Title).setVisibility(activeBook.isWorkgroupStore ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.workgroupId).setVisibility(activeBook.isWorkgroupStore ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.imageButton_WorkgroupId_Help).setVisibility(
                !activeBook.isWorkgroupStore ? View.GONE : View.VISIBLE);

        if (activeBook.isWorkgroupStore && !activeBook.workgroup_id.isEmpty()) {
            EditText textView = (EditText)view.findViewById(R.id.workgroupId);
            textView.setText(activeBook.workgroup_id);
        }

        buttonView.setText(activeBook.isWorkgroupStore ?
                                            R.string.local_store : R.string.global_store);
    }

    /**
     * Each click inflates a new tooltip popup with the workgroup-id help text. It drops 10 pixels
     * below the help icon and closes on an outside touch.
     */
    private void setTooltips( View view ) {
        ImageButton button = view.findViewById(R.id.imageButton_WorkgroupId_Help);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupView = LayoutInflater.from(v.getContext()).inflate(R.layout.tooltip_popup, null);
                TextView textView = popupView.findViewById(R.id.popup_txt);
                textView.setText(R.string.tooltip_WorkgroupId );
                PopupWindow popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.showAsDropDown(v, 0, 10);
            }
        });
    }

    /**
     * Every id in details_normal_mode must exist in the layout, or findViewById returns null and
     * setVisibility throws.
     */
    private void setVisibility( View view ) {
        for(int i = 0; i< details_normal_mode.length; i++) {
            View viewItem = view.findViewById(details_normal_mode[i]);
            viewItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All four branches follow one shape: results other than RESULT_OK are ignored, raw
     * "ImageData" bytes are preferred and saved to the slot's file, and otherwise a "URI" extra is
     * used. The request code decides which path field, file slot and preview are updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 28) {
            if (resultCode == Activity.RESULT_OK) {
                byte[] byteArray = data.getByteArrayExtra("ImageData");
                Uri uri = null;
                if (byteArray != null) {
                    uri = saveImageToInternalStorage(getActivity(),byteArray, 0);
                } else {
                    uri = data.getParcelableExtra("URI");
                }

                if (uri != null) {
                    // uri.getPath() of a URI made from an absolute file path is that path, so
                    // later deletes take the isAbsolute branch.
                    workbookIconPath = uri.getPath();

                    //force re-rendering of workbook image
                    MiLABXWorkbookViewHolder.removeBitmapForWorkbook(activeBook.id);

                    // Set image to the ImageView
                    ImageView imageView = (view.findViewById(R.id.imageButton_WorkbookIcon));
                    // Clearing first is needed because ImageView skips setImageURI when given a
                    // URI equal to its current one, and the file behind it has just been
                    // rewritten.
                    imageView.setImageURI(null);
                    imageView.setImageURI(uri);
                }
            }
        }

        else if (requestCode == 29) {
            // First thumbnail result: slot 1, stored in workbookThumbPath1.
            if (resultCode == Activity.RESULT_OK) {
                byte[] byteArray = data.getByteArrayExtra("ImageData");
                Uri uri = null;
                if (byteArray != null) {
                    uri = saveImageToInternalStorage(getActivity(),byteArray, 1);
                } else {
                    uri = data.getParcelableExtra("URI");
                }

                if (uri != null) {
                    workbookThumbPath1 = uri.getPath();

                    //force re-rendering of workbook image
                    MiLABXWorkbookViewHolder.removeBitmapForWorkbook(activeBook.id);

                    // Set image to the ImageView
                    ImageView imageView = (view.findViewById(R.id.imageButton_Thumn1));
                    imageView.setImageURI(null);
                    imageView.setImageURI(uri);
                }
            }
        }
        else if (requestCode == 30) {
            // Second thumbnail result: slot 2, stored in workbookThumbPath2.
            if (resultCode == Activity.RESULT_OK) {
                byte[] byteArray = data.getByteArrayExtra("ImageData");
                Uri uri = null;
                if (byteArray != null) {
                    uri = saveImageToInternalStorage(getActivity(),byteArray, 2);
                } else {
                    uri = data.getParcelableExtra("URI");
                }

                if (uri != null) {
                    workbookThumbPath2 = uri.getPath();

                    //force re-rendering of workbook image
                    MiLABXWorkbookViewHolder.removeBitmapForWorkbook(activeBook.id);

                    // Set image to the ImageView
                    ImageView imageView = (view.findViewById(R.id.imageButton_Thumn2));
                    imageView.setImageURI(null);
                    imageView.setImageURI(uri);
                }
            }
        }
        else if (requestCode == 31) {
            // Third thumbnail result: slot 3, stored in workbookThumbPath3.
            if (resultCode == Activity.RESULT_OK) {
                byte[] byteArray = data.getByteArrayExtra("ImageData");
                Uri uri = null;
                if (byteArray != null) {
                    uri = saveImageToInternalStorage(getActivity(),byteArray, 3);
                } else {
                    uri = data.getParcelableExtra("URI");
                }

                if (uri != null) {
                    workbookThumbPath3 = uri.getPath();

                    //force re-rendering of workbook image
                    MiLABXWorkbookViewHolder.removeBitmapForWorkbook(activeBook.id);

                    // Set image to the ImageView
                    ImageView imageView = (view.findViewById(R.id.imageButton_Thumn3));
                    imageView.setImageURI(null);
                    imageView.setImageURI(uri);
                }
            }
        }
    }

    /**
     * Static, so it uses the builder's active workbook rather than the fragment's field. It gets
     * the workbook folder from createNewFolderInWorkbooksFolder for that id, picks the file name
     * by slot (0 icon_name, 1 to 3 workbook_thumb1 to workbook_thumb3, anything else an empty
     * name), and writes the bytes to name plus ".png", replacing any existing file.
     */
    static public Uri saveImageToInternalStorage(Context context, byte[] imageData, int cropToId) {
        String new_book_name = "";
        MiLABXDBHandler.Workbook activeBook = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook();

        File folder = MiLABXFilePersister.createNewFolderInWorkbooksFolder(context, activeBook.id);

        switch(cropToId) {
            case 0:
                new_book_name = activeBook.icon_name;
                break;
            case 1:
                new_book_name = activeBook.workbook_thumb1;
                break;
            case 2:
                new_book_name = activeBook.workbook_thumb2;
                break;
            case 3:
                new_book_name = activeBook.workbook_thumb3;
                break;
            default:
                new_book_name = "";
        }
        // Create an image file name

        File imageFile = new File(folder, new_book_name + ".png");
        // An IOException is swallowed, so the URI below is returned even when the write failed and
        // the caller cannot tell.
        try {
            OutputStream outputStream = new FileOutputStream(imageFile);
            outputStream.write(imageData);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ignored) {}

        // Parsing a plain absolute path gives a URI with no scheme whose getPath() is that same
        // path, which is what onActivityResult stores.
        Uri imageUri = Uri.parse(imageFile.getAbsolutePath());
        return imageUri;
    }
}
