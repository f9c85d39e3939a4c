/*
 * Shows a settings screen for one calculated function of an experiment folder and tells the caller
 * whether the user applied it. onCreate reads a function id, a '#'-separated template, a folder
 * index and a branch index from the intent extras. parseTemplate then builds the spinner lists and
 * a working copy, initFunctionProps, from that branch. Each template token reveals one card and
 * wires its control: the branch and argument spinners write into the working copy and recompute
 * name, unit and equation through MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue,
 * while the text fields and the order picker only store their value. Apply copies the working copy
 * into the active folder's default function properties and finishes with RESULT_OK; Back and Close
 * finish with RESULT_CANCELED and copy nothing.
 */
package fourier.milab.ui.common.activity.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class MiLABXFunctionSettingsActivity extends MiLABXBaseActivity
//=======================================< MiLABXFunctionSettingsActivity > ======================================
{
    /**
     * Index of the folder inside the active experiment, read from EXTRA_FOLDER_ID; it is 0 when
     * the extra is absent, since Bundle.getInt defaults to 0.
     */
    int folderId;
    /**
     * Compared with the template's function index constants to choose the default arguments, and
     * passed to every recomputation of name, unit and equation.
     */
    int functionId;
    /**
     * Index into the folder's full branch list, read from EXTRA_SENSOR_ID. It picks the starting
     * branch and the first G2 spinner position, so it must lie within that list's bounds.
     */
    int selectedDataSetIndex;
    /**
     * Tokens separated by '#' that decide which controls appear. For example, "name#unit#G1#A"
     * fills the name and unit fields and shows the G1 card and the first argument card.
     */
    String template;
    /**
     * Working copy that every control edits. It stays null until parseTemplate runs with a
     * non-empty template and an existing folder, and Apply copies it only when it is set.
     */
    MiLABXFunctionSettingsTemplate.DefaultFunctionProps initFunctionProps;

    /**
     * Names of the branches that share the starting branch's sensor id, channel, sub-channel,
     * measurement index and view index, so the first operand can only move between such branches.
     */
    List <String> dataSource_G1 = new ArrayList<>();
    /**
     * Names of every branch in the folder, in folder order, so a position in this list equals a
     * branch index in the folder.
     */
    List <String> dataSource_G2 = new ArrayList<>();
    /**
     * Order choices taken from MiLABXFunctionSettingsTemplate.orderValues. The A, B, C and order
     * spinners all share this list and parse the chosen string as an integer.
     */
    List <String> dataSource_Order = new ArrayList<>();
    /**
     * spinner_G1 and spinner_G2 choose the two operand branches; spinner_A1 to spinner_A3 choose
     * the arguments stored as orderA, orderB and orderC.
     */
    NiceSpinner spinner_G1;
    NiceSpinner spinner_G2;
    NiceSpinner spinner_A1;
    NiceSpinner spinner_A2;
    NiceSpinner spinner_A3;
    EditText editText_FunctionName;
    EditText editText_FunctionUnit;
    TextView textView_Equation;

    /**
     * Apply commits the working copy; Back and Close discard it. All three are bound in onCreate.
     */
    private ImageButton
            imageButton_Back,
            imageButton_Apply,
            imageButton_Close;

//Overrides________________________________________________________________________________________
    @Override
    protected void onDestroy()
    //------------------------
    {
        super.onDestroy();
        SystemUtils.GC();
    }
//_________________________________________________________________________________________________

    @Override
    protected void onCreate(Bundle savedInstanceState)
    //--------------------------------------------------
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, which would otherwise find no
        // views.
        setContentView(fourier.milab.ui.R.layout.activity_milabx_function_settings);

    //Bind GUI Events___________________________________________________________________________"Back"
        imageButton_Back = findViewById(fourier.milab.ui.R.id.imageButton_Back);
        imageButton_Back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                //-----------------------------
                {
                    Intent dataIntent = new Intent();
                    // Cancelling drops the working copy, so the folder's default function
                    // properties keep their previous values.
                    setResult(Activity.RESULT_CANCELED, dataIntent);
                    finish();
                }
            }
        );

        imageButton_Apply = findViewById(fourier.milab.ui.R.id.imageButton_Apply);
        imageButton_Apply.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                //-----------------------------
                {
                    // Apply still finishes with RESULT_OK when there is no active experiment or no
                    // working copy; in that case nothing is copied.
                    MiLABXFunctionSettingsTemplate.DefaultFunctionProps currentFunctionProps=null;
                    if (MiLABXDataHandler.AppData.getActiveExperiment() != null)
                    {
                        currentFunctionProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderId).getDefaultFunctionProps();
                    }
                    if (currentFunctionProps != null && initFunctionProps != null)
                    {
                    // Fields are copied one by one into the folder's existing object rather than
                    // replacing it, so any code that already holds that object sees the new
                    // values.
                    currentFunctionProps.name = initFunctionProps.name;
                    currentFunctionProps.description = initFunctionProps.description;
                    currentFunctionProps.unit = initFunctionProps.unit;
                    currentFunctionProps.A = initFunctionProps.A;
                    currentFunctionProps.B = initFunctionProps.B;
                    currentFunctionProps.branch1Index = initFunctionProps.branch1Index;
                    currentFunctionProps.branch2Index = initFunctionProps.branch2Index;
                    currentFunctionProps.branchG1 = initFunctionProps.branchG1;
                    currentFunctionProps.branchG2 = initFunctionProps.branchG2;
                    currentFunctionProps.C = initFunctionProps.C;
                    currentFunctionProps.endIndex = initFunctionProps.endIndex;
                    currentFunctionProps.functionId = initFunctionProps.functionId;
                    currentFunctionProps.orderA = initFunctionProps.orderA;
                    currentFunctionProps.orderB = initFunctionProps.orderB;
                    currentFunctionProps.orderC = initFunctionProps.orderC;
                    currentFunctionProps.startIndex = initFunctionProps.startIndex;
                    }

                    Intent dataIntent = new Intent();
                    setResult(Activity.RESULT_OK, dataIntent);
                    finish();
                }
            }
        );
        imageButton_Close = findViewById(fourier.milab.ui.R.id.imageButton_Close);
        imageButton_Close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Gives the same result as Back.
                    Intent dataIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, dataIntent);
                    finish();
                }
            }
        );

        editText_FunctionName = findViewById(fourier.milab.ui.R.id.editText_FunctionName);
        // Typing stores the text straight into the working copy. When a spinner listener calls
        // setText, this watcher fires as well and writes the same string back, so the field and
        // the copy stay equal.
        editText_FunctionName.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {  }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                { }
                @Override
                public void afterTextChanged(Editable s)
                { if (initFunctionProps != null) initFunctionProps.name = s.toString(); }
            }
        );
        editText_FunctionUnit = findViewById(fourier.milab.ui.R.id.textView_FunctionUnit);
        // Works like the name field, but for the unit.
        editText_FunctionUnit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {  }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                { }
                @Override
                public void afterTextChanged(Editable s)
                { if (initFunctionProps != null) initFunctionProps.unit = s.toString(); }
            }
        );
        textView_Equation = findViewById(fourier.milab.ui.R.id.textView_Equation);
        spinner_G1 = findViewById(fourier.milab.ui.R.id.spinner_Branch1);
        spinner_G2 = findViewById(fourier.milab.ui.R.id.spinner_Branch2);
        spinner_A1 = findViewById(fourier.milab.ui.R.id.spinner_Argument1);
        spinner_A2 = findViewById(fourier.milab.ui.R.id.spinner_Argument2);
        spinner_A3 = findViewById(fourier.milab.ui.R.id.spinner_Argument3);

		// Everything starts hidden. The G cards are INVISIBLE and keep their layout space, while
		// the argument cards and the order row are GONE and take none; parseTemplate reveals only
		// the ones the template names.
		editText_FunctionName.setVisibility(View.VISIBLE);
		editText_FunctionUnit.setVisibility(View.VISIBLE);
		textView_Equation.setVisibility(View.VISIBLE);
		(findViewById(fourier.milab.ui.R.id.cardView_G1)).setVisibility(View.INVISIBLE);
		(findViewById(fourier.milab.ui.R.id.cardView_G2)).setVisibility(View.INVISIBLE);
		(findViewById(fourier.milab.ui.R.id.cardView_G3)).setVisibility(View.INVISIBLE);
		(findViewById(fourier.milab.ui.R.id.cardView_A1)).setVisibility(View.GONE);
		(findViewById(fourier.milab.ui.R.id.cardView_A2)).setVisibility(View.GONE);
		(findViewById(fourier.milab.ui.R.id.cardView_A3)).setVisibility(View.GONE);
		(findViewById(fourier.milab.ui.R.id.ll_chooseOrder)).setVisibility(View.GONE);

        Intent sourceIntent = getIntent();
        // Without extras no field is read and parseTemplate is not called, so every optional card
        // stays hidden and Apply copies nothing.
        if( sourceIntent != null )
        {
            Bundle extras = sourceIntent.getExtras();
            if( extras != null )
            {
                // Missing int extras read as 0, and a missing template reads as null, which
                // parseTemplate treats like an empty one.
                functionId   = extras.getInt("EXTRA_FUNCTION_ID");
                template     = extras.getString("EXTRA_FUNCTION_TEMPLATE");
                folderId     = extras.getInt("EXTRA_FOLDER_ID");
                selectedDataSetIndex     = extras.getInt("EXTRA_SENSOR_ID");

                // parseTemplate needs the four values above and the views bound earlier, so it
                // must run last.
                parseTemplate();

            }
        }
    }

    /**
     * Builds the spinner lists and the working copy from the starting branch, then walks the
     * template tokens in order to reveal and wire each named control. It does nothing when the
     * template is null or empty, or when the folder is missing.
     */
    void parseTemplate()
    {
        if(this.template!=null && !this.template.isEmpty())
        {
            // A token matches only when it exactly equals one of the names handled below. Unknown
            // tokens are skipped, and a repeated token wires its control again.
            String[] parts = this.template.split("#");

            // Requires an active experiment; the folder is looked up by folderId.
            MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderId);
            if (dataFolder != null)
            {
                List<MiLABXDataBranch> branches = dataFolder.getDataBranches();
                // Both function branches of the folder are set to the starting branch when the
                // screen opens, not on Apply, so this change stays even if the user cancels.
                dataFolder.setFunctionBranch1(branches.get(selectedDataSetIndex));
                dataFolder.setFunctionBranch2(branches.get(selectedDataSetIndex));
                // Both locals are read back from the folder, so each one is the branch just set.
                MiLABXDataBranch selected_G1 = dataFolder.getFunctionBranch1();
                MiLABXDataBranch selected_G2 = dataFolder.getFunctionBranch2();

                dataSource_G2.clear();
                dataSource_G2.clear();
                dataSource_Order.clear();
                // The branches of the G1 list, in the same order as its names.
                final List<MiLABXDataBranch> branches_G1 = new ArrayList<>();

                // One pass builds both lists. Every branch goes into dataSource_G2, and only
                // matching ones go into dataSource_G1 and branches_G1. The starting branch matches
                // itself, so the G1 list has at least one entry.
                for (MiLABXDataBranch branch : branches)
                {
                    dataSource_G2.add(branch.getBranchName(false));
                    // All five keys must be equal; for example, a branch on another channel of the
                    // same sensor is left out of the G1 list.
                    if ((branch.getConnectedSensorParameters().getUserSensorId().getVal() == selected_G1.getConnectedSensorParameters().getUserSensorId().getVal()) &&
                        (branch.getConnectedSensorParameters().getChannelNumber() == selected_G1.getConnectedSensorParameters().getChannelNumber()) &&
                        (branch.getConnectedSensorParameters().getSubChannelNumber() == selected_G1.getConnectedSensorParameters().getSubChannelNumber()) &&
                        (branch.getMeasurementIndex() == selected_G1.getMeasurementIndex())
                        && (branch.getViewIndex() == selected_G1.getViewIndex())
                    )
                    {
                        dataSource_G1.add(branch.getBranchName(false));
                        branches_G1.add(branch);
                    }
                    if ((branch.getConnectedSensorParameters().getUserSensorId().getVal() == selected_G2.getConnectedSensorParameters().getUserSensorId().getVal()) &&
                        (branch.getConnectedSensorParameters().getChannelNumber() == selected_G2.getConnectedSensorParameters().getChannelNumber()) &&
                        (branch.getConnectedSensorParameters().getSubChannelNumber() == selected_G2.getConnectedSensorParameters().getSubChannelNumber()) &&
                        (branch.getMeasurementIndex() == selected_G2.getMeasurementIndex())
                        && (branch.getViewIndex() == selected_G2.getViewIndex())
                    )
                    {
                    }
                }
                for (String v : MiLABXFunctionSettingsTemplate.orderValues)
                {
                    dataSource_Order.add(v);
                }

                // The first preview uses the chosen branch as both operands, with the default
                // arguments: 0 where one is added (the integral's start value, the offsets of linear
                // and reciprocal, C of exp and square root), 1.0f where it is a factor. The name,
                // unit and equation start from that single branch until the user picks something else.
                float defaultA = functionId == MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX ? 0f : 1.0f;
                float defaultB = functionId == MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX || functionId == MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX ? 0f : 1.0f;
                // Both names and both units here come from the starting branch, and C is 0f. Every
                // field of the result is copied below, not only the name and unit.
                MiLABXFunctionSettingsTemplate.DefaultFunctionProps  updateds = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,functionId,selected_G1,selected_G1.getBranchName(false),selected_G1.getBranchName(false), selected_G1.getBranchUnit(), selected_G1.getBranchUnit(), defaultA, defaultB, 0f);
                // A new object is filled field by field, so later edits on this screen change this
                // copy and not the object that was returned.
                this.initFunctionProps = new MiLABXFunctionSettingsTemplate.DefaultFunctionProps();
                this.initFunctionProps.name = updateds.name;
                this.initFunctionProps.description = updateds.description;
                this.initFunctionProps.unit = updateds.unit;
                this.initFunctionProps.A = updateds.A;
                this.initFunctionProps.B = updateds.B;
                this.initFunctionProps.branch1Index = updateds.branch1Index;
                this.initFunctionProps.branch2Index = updateds.branch2Index;
                this.initFunctionProps.branchG1 = updateds.branchG1;
                this.initFunctionProps.branchG2 = updateds.branchG2;
                this.initFunctionProps.C = updateds.C;
                this.initFunctionProps.endIndex = updateds.endIndex;
                this.initFunctionProps.functionId = updateds.functionId;
                this.initFunctionProps.orderA = updateds.orderA;
                this.initFunctionProps.orderB = updateds.orderB;
                this.initFunctionProps.orderC = updateds.orderC;
                this.initFunctionProps.startIndex = updateds.startIndex;
                // The equation view shows the description field.
                this.textView_Equation.setText(this.initFunctionProps.description);

            // This loop runs after initFunctionProps is set, which the argument and order branches
            // read; tokens are handled in the order the template lists them.
            for (String part : parts)
            {
                if (part.compareTo("name") == 0)
                {
                    this.editText_FunctionName.setText(this.initFunctionProps.name);
                }
                else if (part.compareTo("unit") == 0)
                {
                    editText_FunctionUnit.setText(this.initFunctionProps.unit);
                }
                else if (part.compareTo("G1") == 0)
                {
                    // The G1 spinner starts at position 0, the first matching branch in folder
                    // order, which need not be the starting branch.
                    this.spinner_G1.attachDataSource(this.dataSource_G1);
					this.spinner_G1.setSelectedIndex(0);
                    spinner_G1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                            {
                                // The position maps to branches_G1, filled with dataSource_G1 in
                                // the same order. The calculation takes the branch by its index in
                                // the folder.
                                initFunctionProps.branchG1 = branches_G1.get(position);
                                // indexOf turns the chosen branch into its folder position. For
                                // example, if branches_G1 holds folder branches 2 and 5, position
                                // 1 gives branch1Index 5.
                                initFunctionProps.branch1Index = dataFolder.getDataBranches().indexOf(initFunctionProps.branchG1);
                                // The second operand stays as it is. orderA, orderB and orderC
                                // fill the argument slots that held defaultA, defaultB and 0f in
                                // the first call.
                                MiLABXFunctionSettingsTemplate.DefaultFunctionProps  props = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,functionId,initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false), initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(), initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB, initFunctionProps.orderC);
                                initFunctionProps.name = props.name;
                                initFunctionProps.description = props.description;
                                initFunctionProps.unit = props.unit;
                                // The name, unit and equation text are all refreshed from the
                                // recomputed values, which replaces anything the user typed
                                // before.
                                editText_FunctionName.setText(initFunctionProps.name);
                                editText_FunctionUnit.setText(initFunctionProps.unit);
                                textView_Equation.setText(initFunctionProps.description);
                            }
                            public void onNothingSelected(AdapterView<?> parent)
                            { }
                        }
                    );
					(findViewById(fourier.milab.ui.R.id.cardView_G1)).setVisibility(View.VISIBLE);
                }
                else if (part.compareTo("G2") == 0)
                {
                    (findViewById(fourier.milab.ui.R.id.cardView_G2)).setVisibility(View.VISIBLE);
                    spinner_G2.attachDataSource(this.dataSource_G2);
                    // Here positions equal folder indices, so selectedDataSetIndex selects the
                    // starting branch.
                    spinner_G2.setSelectedIndex(selectedDataSetIndex);
                    spinner_G2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                            {
                                // The position maps straight to the folder's branch list because
                                // dataSource_G2 was filled from that list in the same order; the
                                // calculation takes the branch by that index.
                                MiLABXDataBranch selected_G2 = dataFolder.getDataBranches().get(position);

                                initFunctionProps.branchG2 = selected_G2;
                                // No indexOf is needed, because the position already is the folder
                                // index.
                                initFunctionProps.branch2Index = position;
                                // branchG1 stays as it is; only the second operand changes.
                                MiLABXFunctionSettingsTemplate.DefaultFunctionProps  props = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,functionId,initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false), initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(), initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB, initFunctionProps.orderC);
                                initFunctionProps.name = props.name;
                                initFunctionProps.branchG2 = selected_G2;
                                initFunctionProps.description = props.description;
                                initFunctionProps.unit = props.unit;
                                editText_FunctionName.setText(initFunctionProps.name);
                                textView_Equation.setText(initFunctionProps.description);
                            }  
                            public void onNothingSelected(AdapterView<?> parent)
                            { }
                        }
                    );
                }
                else if (part.compareTo("A") == 0)
                {
                    // Each of A, B and C shows one argument spinner over the shared order list and
                    // writes to orderA, orderB or orderC respectively.
                    spinner_A1.setVisibility(View.VISIBLE);
                    spinner_A1.attachDataSource(this.dataSource_Order);
                    // orderA is 1-based like the order picker, so it is shifted to a 0-based
                    // spinner position, while the listener below stores the parsed value of the
                    // chosen entry.
                    spinner_A1.setSelectedIndex(Math.max(initFunctionProps.orderA, 1) - 1);
                    spinner_A1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Integer.valueOf parses the chosen entry, so every order value must
                            // be an integer string.
                            initFunctionProps.orderA = Integer.valueOf(dataSource_Order.get(position));
                            // Recomputes with both current branches and only orderA changed.
                            MiLABXFunctionSettingsTemplate.DefaultFunctionProps  updateds = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,functionId,initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false), initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(), initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB, initFunctionProps.orderC);
                            initFunctionProps.name = updateds.name;
                            initFunctionProps.description = updateds.description;
                            initFunctionProps.unit = updateds.unit;
                            editText_FunctionName.setText(initFunctionProps.name);
                            textView_Equation.setText(initFunctionProps.description);
                        }
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });

                    (findViewById(fourier.milab.ui.R.id.cardView_A1)).setVisibility(View.VISIBLE);
                }
                else if (part.compareTo("B") == 0)
                {
                spinner_A2.setVisibility(View.VISIBLE);
                spinner_A2.attachDataSource(this.dataSource_Order);
                // Uses the same 1-based shift: orderB 0 or 1 selects position 0, and orderB 3
                // selects position 2.
                spinner_A2.setSelectedIndex(Math.max(initFunctionProps.orderB, 1) - 1);
                spinner_A2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Only orderB changes; orderA and orderC keep their current values in
                            // the recomputation.
                            initFunctionProps.orderB = Integer.valueOf(dataSource_Order.get(position));
                            MiLABXFunctionSettingsTemplate.DefaultFunctionProps  updateds = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,functionId,initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false), initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(), initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB, initFunctionProps.orderC);
                            initFunctionProps.name = updateds.name;
                            initFunctionProps.description = updateds.description;
                            initFunctionProps.unit = updateds.unit;
                            editText_FunctionName.setText(initFunctionProps.name);
                            textView_Equation.setText(initFunctionProps.description);
                        }
                        public void onNothingSelected(AdapterView<?> parent)
                        { }
                    }
                );
                    (findViewById(fourier.milab.ui.R.id.cardView_A2)).setVisibility(View.VISIBLE);
                }
                else if (part.compareTo("C") == 0)
                {
                spinner_A3.setVisibility(View.VISIBLE);
                spinner_A3.attachDataSource(this.dataSource_Order);
                // orderC 0 also selects position 0, because Math.max lifts it to 1 first.
                spinner_A3.setSelectedIndex(Math.max(initFunctionProps.orderC, 1) - 1);
                spinner_A3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Parsed like the other arguments; the new value goes into the third
                        // argument slot of the recomputation.
                        initFunctionProps.orderC = Integer.valueOf(dataSource_Order.get(position));
                        MiLABXFunctionSettingsTemplate.DefaultFunctionProps  updateds = MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(folderId,functionId,initFunctionProps.branchG1, initFunctionProps.branchG1.getBranchName(false), initFunctionProps.branchG2.getBranchName(false), initFunctionProps.branchG1.getBranchUnit(), initFunctionProps.branchG2.getBranchUnit(), initFunctionProps.orderA, initFunctionProps.orderB, initFunctionProps.orderC);
                        initFunctionProps.name = updateds.name;
                        initFunctionProps.description = updateds.description;
                        initFunctionProps.unit = updateds.unit;
                        editText_FunctionName.setText(initFunctionProps.name);
                        textView_Equation.setText(initFunctionProps.description);
                    }
                    public void onNothingSelected(AdapterView<?> parent)
                    { }
                }
                );
                    (findViewById(fourier.milab.ui.R.id.cardView_A3)).setVisibility(View.VISIBLE);
                }
                else if (part.compareTo("order") == 0)
                {
                    (findViewById(fourier.milab.ui.R.id.ll_chooseOrder)).setVisibility(View.VISIBLE);
                    // Wires the separate order row, which writes orderA, the same field the A
                    // spinner uses.
                    setOrder();
                }
            }
            }
        }
    }
        //set up the order picker
    private void setOrder()
	{
		// Binds the order picker. Unlike the argument spinners, its listener only stores orderA
		// and does not recompute name, unit or equation.
		final NiceSpinner spinnerOrder = (NiceSpinner) findViewById(fourier.milab.ui.R.id.order_spinner);
		spinnerOrder.attachDataSource(dataSource_Order);
		spinnerOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
                initFunctionProps.orderA = Integer.valueOf(dataSource_Order.get(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		}
        );
		// The starting selection is applied after the listener is attached.
		updateOrder();
	}
    /**
     * Normalises orderA and selects the matching picker entry. For example, orderA 0 becomes 1 and
     * selects position 0, while orderA 4 stays 4 and selects position 3. The normalised value is
     * stored, so Apply copies 1 rather than 0.
     */
    private void updateOrder()
    {
        NiceSpinner spinnerOrder = (NiceSpinner) findViewById(fourier.milab.ui.R.id.order_spinner);
        int index = initFunctionProps.orderA ;
        index = (index == 0)? 1:index;
        initFunctionProps.orderA = index;
        spinnerOrder.setSelectedIndex(index-1);
    }
    @Override
    protected void attachBaseContext(Context newBase)
    //-----------------------------------------------
    {  super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true)); }

}
