/*
 * Lets the user set up an error-bar function for one run of the active experiment. onCreate reads
 * the function id, template, folder and data-set index from the intent extras and calls
 * parseTemplate, which splits the '#'-separated template into tokens that choose which fields
 * appear and seeds initFunctionProps. An "R" token builds a list of comparable runs through
 * filterFolders and hands it to the adapter. Apply writes the typed name and unit, the seeded
 * values and either the A and B percentages or the checked runs into the folder's default function
 * props and returns RESULT_OK; Back and Close return RESULT_CANCELED.
 */
package fourier.milab.ui.common.activity.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvatra.lab_mate.ConnectedSensorParameters;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.functions.MiLABXErrorBarRecyclerViewAdapter.RecyclerViewItemErrorBar;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate.DefaultFunctionProps;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.ErrorBarInputFilter;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class MiLABXErrorBarSettingsActivity extends MiLABXBaseActivity {
    /**
     * Bundle.getInt gives 0 for a missing key, so functionId, folderId and selectedDataSetIndex
     * default to 0.
     */
    int functionId;
    int folderId;
    /**
     * Read from EXTRA_SENSOR_ID but used as an index into the folder's data branches.
     */
    int selectedDataSetIndex;
    EditText editText_FunctionName;
    EditText editText_FunctionUnit;
    /**
     * Stays null unless parseTemplate finds a template and a folder; Apply then just finishes.
     */
    DefaultFunctionProps initFunctionProps;
    NiceSpinner spinner_G1;
    String template;
    /**
     * Filled by parseTemplate with names of branches that match the selected branch.
     */
    List<String> dataSource_G1 = new ArrayList<>();
    EditText editTextA;
    EditText editTextB;
    /**
     * Only created by the R token; countSelectedRuns and updatePropsFolder read it, and Apply
     * calls them only when functionId equals sErrorFunction[1].
     */
    private List<MiLABXErrorBarRecyclerViewAdapter.RecyclerViewItemErrorBar> recyclerViewItems;
    /**
     * One filter array shared by both percentage fields.
     */
    private final InputFilter[] mFilterErrorBarPercentage = new InputFilter[]{new ErrorBarInputFilter(0, 200)};

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SystemUtils.GC();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_milabx_error_bar_settings);

        ImageButton imgButton = (ImageButton) findViewById(R.id.imageButton_Back);
        imgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Nothing is written to the folder, so cancelling leaves the function props as
                // they were.
                Intent data = new Intent();
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        });

        editTextA = findViewById(R.id.editTextErrorBarPercentageA);
        editTextB = findViewById(R.id.editTextErrorBarPercentageB);

        final ImageButton imageButton_Apply = (ImageButton) findViewById(R.id.imageButton_Apply);
        imageButton_Apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The runs-based function needs at least two runs; the current run counts, since
                // the adapter keeps it checked, so it plus one other is enough.
                if (functionId == MiLABXFunctionSettingsTemplate.sErrorFunction[1]) {
                    int selectedCount = countSelectedRuns();

                    if (selectedCount < 2) {
                        Toast.makeText(getApplicationContext(), R.string.error_error_bar_percentage_missing_runs, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // props stays null when there is no active experiment, and initFunctionProps when
                // there is no template; the screen then closes without copying.
                DefaultFunctionProps props = null;
                if (MiLABXDataHandler.AppData.getActiveExperiment() != null) {
                    MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderId);
                    props = folder.getDefaultFunctionProps();
                }
                if (props == null || initFunctionProps == null) {
                    finish();
                    return;
                }

                // Starts from the typed name and unit and the values prepared in parseTemplate rather
                // than the folder's current values, so edits made elsewhere are replaced by this screen's setup.
                props.name = editText_FunctionName.getText().toString();
                props.description = initFunctionProps.description;
                props.unit = editText_FunctionUnit.getText().toString();
                props.A = initFunctionProps.A;
                props.B = initFunctionProps.B;
                props.branch1Index = initFunctionProps.branch1Index;
                props.branch2Index = initFunctionProps.branch2Index;
                props.branchG1 = initFunctionProps.branchG1;
                props.branchG2 = initFunctionProps.branchG2;
                props.endIndex = initFunctionProps.endIndex;
                props.functionId = initFunctionProps.functionId;
                props.startIndex = initFunctionProps.startIndex;

                // The runs path stores the checked runs in initFunctionProps.errorBarRuns for the
                // copy below; the other path replaces A and B with the typed values, and
                // errorBarRuns then keeps whatever initFunctionProps holds, which parseTemplate
                // never sets.
                if (functionId == MiLABXFunctionSettingsTemplate.sErrorFunction[1]) {
                    updatePropsFolder();
                } else {
                    props.A = AppUtils.ParseFloatLocale(editTextA.getText().toString());
                    props.B = AppUtils.ParseFloatLocale(editTextB.getText().toString());
                }

                props.errorBarRuns = initFunctionProps.errorBarRuns;

                Intent data = new Intent();
                // The result intent is empty; the caller receives the settings through the
                // folder's props object changed above.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        imgButton = (ImageButton) findViewById(R.id.imageButton_Close);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent data = new Intent();
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        });

        editText_FunctionName = (EditText) findViewById(R.id.editText_FunctionName_ErrorBar);
        editText_FunctionName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText_FunctionUnit = (EditText) findViewById(R.id.textView_FunctionUnit_ErrorBar);
        spinner_G1 = (NiceSpinner) findViewById(R.id.spinner_Branch1_ErrorBar);

        // The G1 card is INVISIBLE rather than GONE so it keeps its space; parseTemplate reveals
        // cards for the tokens it finds.
        editText_FunctionName.setVisibility(View.VISIBLE);
        editText_FunctionUnit.setVisibility(View.VISIBLE);
        findViewById(R.id.cardView_G1_ErrorBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.cardView_A1_ErrorBar).setVisibility(View.GONE);
        findViewById(R.id.cardView_A2_ErrorBar).setVisibility(View.GONE);

        Intent data = getIntent();
        // parseTemplate must run after the views above are looked up, because it writes into the
        // name and unit fields and the spinner.
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                functionId = extras.getInt("EXTRA_FUNCTION_ID");
                template = extras.getString("EXTRA_FUNCTION_TEMPLATE");
                folderId = extras.getInt("EXTRA_FOLDER_ID");
                selectedDataSetIndex = extras.getInt("EXTRA_SENSOR_ID");
                parseTemplate();
            }
        }

        // For this function Apply stays disabled until both percentage fields are non-empty; one
        // watcher on both fields rechecks them on every edit.
        if (functionId == MiLABXFunctionSettingsTemplate.sErrorFunction[0]) {
            setApplyButton(imageButton_Apply, false);

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // E.g. A "5" and B "" keeps Apply disabled; typing into B enables it.
                    boolean isActiveButtonApply = editTextA.getText().length() > 0 && editTextB.getText().length() > 0;
                    setApplyButton(imageButton_Apply, isActiveButtonApply);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            editTextA.addTextChangedListener(textWatcher);
            editTextB.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Resolves the chosen branch in the folder, seeds initFunctionProps from
     * MiLABXFunctionSettingsTemplate, then walks the template tokens in order to fill fields and
     * show the matching cards; an empty or null template leaves everything hidden and
     * initFunctionProps null.
     */
    void parseTemplate() {
        if (template != null && !template.isEmpty()) {
            // E.g. "name#unit#A" gives three tokens handled in that order; tokens that match no
            // case are ignored.
            String[] split = template.split("#");

            MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderId);
            if (dataFolder != null) {
                List<MiLABXDataBranch> allBranches = dataFolder.getDataBranches();

                // Both function branches of the folder point at the selected data set, and branch1
                // is read back from the folder.
                dataFolder.setFunctionBranch1(allBranches.get(selectedDataSetIndex));
                dataFolder.setFunctionBranch2(allBranches.get(selectedDataSetIndex));
                MiLABXDataBranch branch1 = dataFolder.getFunctionBranch1();
                dataFolder.getFunctionBranch2();

                // Keeps branches equal to branch1 on user sensor id, channel, sub-channel,
                // measurement index and view index, so branch1 itself is listed and the spinner
                // has at least one entry.
                for (MiLABXDataBranch branch : allBranches) {
                    if (branch.getConnectedSensorParameters().getUserSensorId().getVal() == branch1.getConnectedSensorParameters().getUserSensorId().getVal() &&
                            branch.getConnectedSensorParameters().getChannelNumber() == branch1.getConnectedSensorParameters().getChannelNumber() &&
                            branch.getConnectedSensorParameters().getSubChannelNumber() == branch1.getConnectedSensorParameters().getSubChannelNumber() &&
                            branch.getMeasurementIndex() == branch1.getMeasurementIndex() && branch.getViewIndex() == branch1.getViewIndex()) {
                        dataSource_G1.add(branch.getBranchName(false));
                    }
                }

                // The selected branch is passed as both inputs, with 1.0f for each of the three
                // trailing numeric arguments.
                DefaultFunctionProps props = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId, functionId,
                        branch1, branch1.getBranchName(false), branch1.getBranchName(false),
                        branch1.getBranchUnit(), branch1.getBranchUnit(), 1.0f, 1.0f, 1.0f);

                // Copied field by field into a new object, so later token edits do not change the
                // returned props; errorBarRuns is not copied.
                initFunctionProps = new DefaultFunctionProps();
                initFunctionProps.name = props.name;
                initFunctionProps.description = props.description;
                initFunctionProps.unit = props.unit;
                initFunctionProps.A = props.A;
                initFunctionProps.B = props.B;
                initFunctionProps.branch1Index = props.branch1Index;
                initFunctionProps.branch2Index = props.branch2Index;
                initFunctionProps.branchG1 = props.branchG1;
                initFunctionProps.branchG2 = props.branchG2;
                initFunctionProps.C = props.C;
                initFunctionProps.endIndex = props.endIndex;
                initFunctionProps.functionId = props.functionId;
                initFunctionProps.orderA = props.orderA;
                initFunctionProps.orderB = props.orderB;
                initFunctionProps.orderC = props.orderC;
                initFunctionProps.startIndex = props.startIndex;


                for (String item : split) {

                    // Token order matters: an A or B token later in the template replaces the name
                    // set here with a recomputed one.
                    if (item.compareTo("name") == 0) {
                        editText_FunctionName.setText(initFunctionProps.name);
                        continue;
                    }

                    if (item.compareTo("unit") == 0) {
                        editText_FunctionUnit.setText(initFunctionProps.unit);
                        continue;
                    }

                    if (item.compareTo("G1") == 0) {
                        spinner_G1.attachDataSource(dataSource_G1);
                        spinner_G1.setSelectedIndex(0);
                        findViewById(R.id.cardView_G1_ErrorBar).setVisibility(View.VISIBLE);
                        continue;
                    }

                    if (item.compareTo("A") == 0) {
                        EditText editTextErrorA = (EditText) findViewById(R.id.editTextErrorBarPercentageA);
                        editTextErrorA.setVisibility(View.VISIBLE);
                        editTextErrorA.setFilters(mFilterErrorBarPercentage);
                        findViewById(R.id.textViewErrorPercentageA).setVisibility(View.VISIBLE);

                        // Recomputes from branchG1, branchG2 and the stored orders, and replaces
                        // only name, description and unit; the coefficient fields keep their
                        // seeded values.
                        DefaultFunctionProps functionProps = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,
                                functionId, initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false),
                                initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(),
                                initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB,
                                initFunctionProps.orderC);

                        initFunctionProps.name = functionProps.name;
                        initFunctionProps.description = functionProps.description;
                        initFunctionProps.unit = functionProps.unit;

                        editText_FunctionName.setText(initFunctionProps.name);

                        findViewById(R.id.cardView_A1_ErrorBar).setVisibility(View.VISIBLE);

                        continue;
                    }

                    if (item.compareTo("B") == 0) {
                        EditText editTextErrorB = (EditText) findViewById(R.id.editTextErrorBarPercentageB);
                        editTextErrorB.setVisibility(View.VISIBLE);
                        editTextErrorB.setFilters(mFilterErrorBarPercentage);
                        findViewById(R.id.textViewErrorPercentageB).setVisibility(View.VISIBLE);

                        TextView textView = (TextView) findViewById(R.id.textView_B_ErrorBar);
                        DefaultFunctionProps functionProps = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,
                                functionId, initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false),
                                initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(),
                                initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB,
                                initFunctionProps.orderC);

                        initFunctionProps.name = functionProps.name;
                        initFunctionProps.description = functionProps.description;
                        initFunctionProps.unit = functionProps.unit;

                        editText_FunctionName.setText(initFunctionProps.name);

                        findViewById(R.id.cardView_A2_ErrorBar).setVisibility(View.VISIBLE);
                        continue;
                    }

                    if (item.compareTo("R") == 0) {
                        findViewById(R.id.linearLayoutErrorBarStdev).setVisibility(View.VISIBLE);
                        recyclerViewItems = new ArrayList<>();
                        // Index -1 marks the master row, which sits at position 0 as the adapter
                        // expects; updatePropsFolder and countSelectedRuns both leave it out.
                        RecyclerViewItemErrorBar allRunsItem = new RecyclerViewItemErrorBar("All Runs ", false, -1);
                        recyclerViewItems.add(allRunsItem);

                        List<MiLABXDataFolder> experimentFolders = MiLABXDataHandler.AppData.getActiveExperiment().getFolders();
                        List<MiLABXDataFolder> filteredFolders = filterFolders(experimentFolders);

                        // Loops over every folder so labels use the position in the experiment: if
                        // folders 0 and 2 pass the filter, rows read "Run 1" and "Run 3".
                        for (int i = 0; i < experimentFolders.size(); i++) {
                            boolean isChecked = folderId == i;
                            MiLABXDataFolder currentFolder = experimentFolders.get(i);

                            if (filteredFolders.contains(currentFolder)) {
                                RecyclerViewItemErrorBar item_ErrorBar = new RecyclerViewItemErrorBar("Run " + (i + 1), isChecked, i);
                                recyclerViewItems.add(item_ErrorBar);
                            }
                        }

                        // The adapter gets this same list, so its checkbox changes show up here
                        // when Apply reads it.
                        MiLABXErrorBarRecyclerViewAdapter recyclerViewAdapter = new MiLABXErrorBarRecyclerViewAdapter(recyclerViewItems, folderId);

                        RecyclerView recyclerView = findViewById(R.id.recyclerView_ErrorBar_Standard_Deviation);

                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setAdapter(recyclerViewAdapter);
                    }
                }
            }
        }
    }

    /**
     * Collects the folder indices of checked rows, skipping the master row; e.g. All, Run 1 (index
     * 0) and Run 3 (index 2) all checked gives [0, 2].
     */
    void updatePropsFolder() {
        initFunctionProps.errorBarRuns = new ArrayList<>();

        for (MiLABXErrorBarRecyclerViewAdapter.RecyclerViewItemErrorBar item : recyclerViewItems) {
            if (item.isChecked) {
                if (item.getFolderIndex() != -1) {
                    initFunctionProps.errorBarRuns.add(item.getFolderIndex());
                }
            }
        }
    }

    /**
     * Starts at 1 so the All Runs row is not counted.
     */
    int countSelectedRuns() {
        int count = 0;

        for (int i = 1; i < recyclerViewItems.size(); i++) {
            if (recyclerViewItems.get(i).isChecked) {
                count++;
            }
        }

        return count;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The passed context is ignored; the base context is the application instance wrapped with
        // the selected language.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }

    /**
     * Keeps folders with the same sampling rate as the current folder that hold a branch with
     * equal sensor info and the same measurement and view index as the selected branch.
     */
    protected List<MiLABXDataFolder> filterFolders(List<MiLABXDataFolder> allFolders) {
        MiLABXDataFolder currentFolder = allFolders.get(folderId);
        List<MiLABXDataFolder> filteredRuns = new ArrayList<>();

        MiLABXDataBranch currentSelectedBranch = currentFolder.getDataBranches().get(selectedDataSetIndex);
        ConnectedSensorParameters targetSensorParams = currentSelectedBranch.getConnectedSensorParameters();

        for (MiLABXDataFolder folderToCheck : allFolders) {
            if (currentFolder.getSamplingRate() != folderToCheck.getSamplingRate()) {
                continue;
            }

            for (MiLABXDataBranch branchToCheck : folderToCheck.getDataBranches()) {
                ConnectedSensorParameters sensorParamsToCheck = branchToCheck.getConnectedSensorParameters();

                if (sensorParamsToCheck.getSensorInfo().equals(targetSensorParams.getSensorInfo())) {

                    // A folder is added once for every matching branch, so the result can repeat a
                    // folder; parseTemplate only tests contains, so repeats add no extra rows.
                    if (branchToCheck.getMeasurementIndex() == currentSelectedBranch.getMeasurementIndex()) {
                        if (branchToCheck.getViewIndex() == currentSelectedBranch.getViewIndex()) {
                            filteredRuns.add(folderToCheck);
                        }
                    }
                }
            }
        }

        return filteredRuns;
    }

    /**
     * Disabled shows the disabled background; enabling clears the background to null.
     */
    protected void setApplyButton(ImageButton applyButton, boolean enabled) {

        if (enabled) {
            applyButton.setBackground(null);
        } else {
            applyButton.setBackgroundResource(R.drawable.common_button_disabled_blue);
        }

        applyButton.setEnabled(enabled);
    }
}
