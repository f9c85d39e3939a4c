/*
 * Lets the user choose which workbook measurements belong to the active setup, showing every
 * workbook measurement in one list and only the chosen ones in a second list. onCreate builds both
 * item lists and a checked-state map from the active setup's workbookMeasurements, and
 * onCreateView attaches the two adapters. Checking an item in the full list (onItemChecked) or
 * clicking one in the selected list (onItemClick) both go through updateSetupMeasurements. That
 * method edits the setup's measurement list, updates the full list's checked map and re-validates
 * the sampling rate. Because the callbacks use the lists and adapters, onCreate must have run
 * first.
 */
package fourier.milab.ui.workbook.fragment.setup;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookSensorRecyclerViewAdapter;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookSensorSelectedRecyclerViewAdapter;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 */
public class MiLABXSupportedSensorsFragment extends Fragment implements MiLABXWorkbookSensorRecyclerViewAdapter.OnItemCheckedListener, MiLABXWorkbookSensorSelectedRecyclerViewAdapter.OnItemClickListener {

    private static final String TAG = "MiLABXSupportedSensorsFragment";

    private List<MiLABXWorkbookSensorRecyclerViewAdapter.WorkbookSensorItemDataHolder> recyclerViewItems;
    private List<MiLABXWorkbookSensorSelectedRecyclerViewAdapter.WorkbookSensorSelectedItemDataHolder> selectedRecyclerViewItems;
    private MiLABXWorkbookSensorRecyclerViewAdapter recyclerViewAdapter;
    private MiLABXWorkbookSensorSelectedRecyclerViewAdapter selectedRecyclerViewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MiLABXSupportedSensorsFragment() {
    }


    /**
     * Keeps the active setup's sampling_rate, stored as an EnumExperimentRate ordinal, among the
     * rates that AppUtils.eliminateWorkbookRateValues returns. With allowed ordinals 3 and 5 and a
     * stored 7, the loop finds no match and the rate becomes 3. The active setup is dereferenced
     * only when that list is non-empty.
     */
    void handleSensorSelection() {
        MiLABXDBHandler.WorkbookSetup activeSetup = MiLABXWorkbookBuilder.getInstance().getActiveSetup();
        List<EnumExperimentRate> workbookRates = AppUtils.eliminateWorkbookRateValues();

        // With no allowed rates there is nothing to fall back to, so the stored rate is left
        // unchanged.
        if (workbookRates.size() == 0) return;
        Iterator<EnumExperimentRate> iterator = workbookRates.iterator();

        EnumExperimentRate rate = null;
        while (iterator.hasNext()) {
            rate = iterator.next();
            // A match means the current rate is already allowed, so the method leaves without
            // touching the setup.
            if (rate.ordinal() == activeSetup.sampling_rate) {
                return;
            }
        }

        // The current sampling rate is not among the allowed rates,
        // so fall back to the first allowed rate

        activeSetup.sampling_rate = workbookRates.get(0).ordinal();
    }

    @SuppressWarnings("unused")
    public static MiLABXSupportedSensorsFragment newInstance() {
        MiLABXSupportedSensorsFragment fragment = new MiLABXSupportedSensorsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lists are rebuilt from scratch on every create, so their contents always reflect
        // the active setup at that moment.
        recyclerViewItems = new ArrayList<>();
        selectedRecyclerViewItems = new ArrayList<>();

        // Maps each workbook measurement ID to its display name; this map's iteration order sets
        // the order of both lists.
        Map<Integer, String> measurementsIds = CSensorsInfo.getInstance().getWorkbookMeasurementsIds();
        SparseBooleanArray checkedStateList = new SparseBooleanArray();

        // Every measurement becomes a row in the full list, and only those already in the setup
        // are also added to the selected list.
        for (Map.Entry<Integer, String> entry : measurementsIds.entrySet()) {
            MiLABXWorkbookSensorRecyclerViewAdapter.WorkbookSensorItemDataHolder itemDataHolder =
                    new MiLABXWorkbookSensorRecyclerViewAdapter.WorkbookSensorItemDataHolder(isMeasurementChecked(entry.getKey()), entry.getValue(), entry.getKey());

            recyclerViewItems.add(itemDataHolder);

            // The adapter's checked map is keyed by measurement ID, not by row position;
            // updateSetupMeasurements later writes into the map that the adapter returns from
            // getCheckedStateList.
            checkedStateList.put(entry.getKey(), isMeasurementChecked(entry.getKey()));

            if (isMeasurementChecked(entry.getKey())) {
                MiLABXWorkbookSensorSelectedRecyclerViewAdapter.WorkbookSensorSelectedItemDataHolder selectedItemDataHolder =
                        new MiLABXWorkbookSensorSelectedRecyclerViewAdapter.WorkbookSensorSelectedItemDataHolder(true, entry.getValue(), entry.getKey());

                selectedRecyclerViewItems.add(selectedItemDataHolder);
            }
        }
        recyclerViewAdapter = new MiLABXWorkbookSensorRecyclerViewAdapter(recyclerViewItems, this, checkedStateList);
        selectedRecyclerViewAdapter = new MiLABXWorkbookSensorSelectedRecyclerViewAdapter(selectedRecyclerViewItems, this);
    }

    /**
     * Tests whether the ID is in the active setup's workbookMeasurements; the Integer is matched
     * by equals, so the numeric value decides.
     */
    private boolean isMeasurementChecked(Integer measurementId) {
        boolean contains = MiLABXWorkbookBuilder.getInstance().getActiveSetup().workbookMeasurements.contains(measurementId);

        return contains;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_builder_sensors_setup, container, false);

        RecyclerView recyclerView_sensors = view.findViewById(R.id.workbook_sensors_recycler_view);

        // Set the adapter
        recyclerView_sensors.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView_sensors.setAdapter(recyclerViewAdapter);

        RecyclerView recyclerView_selectedSensors = view.findViewById(R.id.workbook_selected_sensors_recycler_view);

        // Set the adapter
        recyclerView_selectedSensors.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView_selectedSensors.setAdapter(selectedRecyclerViewAdapter);

        // Re-checks the sampling rate each time the view is built, since the setup may carry a
        // rate outside the allowed set.
        handleSensorSelection();

        return view;
    }


    /**
     * Callback from the full list. The setup is updated first; then the selected list gains a row
     * on check or loses the matching rows on uncheck.
     */
    @Override
    public void onItemChecked(boolean isChecked, int measurementId) {

        updateSetupMeasurements(isChecked, measurementId);

        final Boolean finalChecked = isChecked;
        if (isChecked) {
            MiLABXWorkbookSensorSelectedRecyclerViewAdapter.WorkbookSensorSelectedItemDataHolder selectedItemDataHolder =
                    new MiLABXWorkbookSensorSelectedRecyclerViewAdapter.WorkbookSensorSelectedItemDataHolder(finalChecked, CSensorsInfo.getInstance().getWorkbookMeasurementName(measurementId), measurementId);
            selectedRecyclerViewItems.add(selectedItemDataHolder);
            selectedRecyclerViewAdapter.notifyDataSetChanged();
        } else {
            // Scans by measurement ID because the selected list's order differs from the full
            // list's, and notifies the adapter after each removal.
            for (int i = 0; i < selectedRecyclerViewItems.size(); i++) {
                if (measurementId == selectedRecyclerViewItems.get(i).getMeasurementId()) {
                    selectedRecyclerViewItems.remove(i);
                    selectedRecyclerViewAdapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Does nothing when there is no active setup, so neither the checked map nor the sampling rate
     * changes in that case.
     */
    private void updateSetupMeasurements(boolean isChecked, int measurementId) {
        MiLABXDBHandler.WorkbookSetup activeSetup = MiLABXWorkbookBuilder.getInstance().getActiveSetup();
        if (activeSetup == null)
            return;

        List<Integer> measurments = activeSetup.workbookMeasurements;

        {
            // Matches are collected first and removed afterwards, because removing from the list
            // inside its own for-each would throw ConcurrentModificationException.
            List<Integer> elements = new ArrayList<>();
            for (Integer s : measurments) {
                // The Integer is unboxed against the int, so this compares values rather than
                // object identity.
                if (s == measurementId)
                    elements.add(s);
            }
            // s is an Integer, so remove(Object) deletes by value; with [4, 9] and ID 9 it removes
            // the 9, not index 9.
            for (Integer s : elements)
                measurments.remove(s);
        }
        // After every copy of the ID has been removed, a checked item is added back through
        // addNewMeasurement, so the setup ends with the ID present only when it is checked.
        if (isChecked)
            activeSetup.addNewMeasurement(measurementId);

        final Boolean finalChecked = isChecked;

        // Keeps the full list's checkbox state in step with the setup, whichever list triggered
        // the change.
        recyclerViewAdapter.getCheckedStateList().put(measurementId, finalChecked);
        // Changing the measurements can change which rates are allowed, so the rate is validated
        // again.
        handleSensorSelection();
    }



    /**
     * Callback from the selected list. The row is removed by its position, and both adapters are
     * refreshed so the full list redraws from the updated checked map.
     */
    @Override
    public void onItemClick(int position, boolean isChecked, int measureId) {
        updateSetupMeasurements(isChecked, measureId);

        selectedRecyclerViewItems.remove(position);
        selectedRecyclerViewAdapter.notifyDataSetChanged();
        recyclerViewAdapter.notifyDataSetChanged();
    }

}
