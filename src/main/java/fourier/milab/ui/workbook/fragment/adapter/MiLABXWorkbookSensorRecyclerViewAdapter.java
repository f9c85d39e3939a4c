/*
 * Lists sensors as alternately shaded checkbox rows and reports each check change to a listener by
 * measurement id. Checked state comes from a SparseBooleanArray supplied by the caller and keyed
 * by measurement id, not by position. The adapter only reads that array when binding, so a rebound
 * row shows whatever the array holds for its id. Tapping anywhere on a row toggles its checkbox,
 * which sends the change through the same callback.
 */
package fourier.milab.ui.workbook.fragment.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;

import java.util.List;

/**
 * This class represents an implementation of a recycler view adapter class.
 * It will show one checkbox with text for every sensor available in the workbook.
 */
public class MiLABXWorkbookSensorRecyclerViewAdapter extends RecyclerView.Adapter<MiLABXWorkbookSensorRecyclerViewAdapter.WorkbookSensorItemViewHolder> {

    public static class WorkbookSensorItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkbox;
        TextView textView;

        public WorkbookSensorItemViewHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.workbook_multichoice_checkbox);
            textView = view.findViewById(R.id.workbook_multichoice_textview);
        }
    }

    public static class WorkbookSensorItemDataHolder {
        boolean isChecked;
        String measurementName;
        int measurementId;

        public WorkbookSensorItemDataHolder(boolean isChecked, String measurementName, int measurementId) {
            this.isChecked = isChecked;
            this.measurementName = measurementName;
            this.measurementId = measurementId;
        }

        public int getMeasurementId() {
            return measurementId;
        }

        public String getMeasurementName() {
            return measurementName;
        }
    }

    private List<WorkbookSensorItemDataHolder> sensors;
    private final OnItemCheckedListener listener;
    /**
     * The constructor replaces this with the caller's array, and getCheckedStateList hands back
     * that same instance.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();

    public MiLABXWorkbookSensorRecyclerViewAdapter(List<WorkbookSensorItemDataHolder> sensors, OnItemCheckedListener listener, SparseBooleanArray checkedStates) {
        this.sensors = sensors;
        this.listener = listener;
        this.checkedStates = checkedStates;
    }

    @Override
    public WorkbookSensorItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_multichoice_item, parent, false);
        return new WorkbookSensorItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkbookSensorItemViewHolder holder, int position) {

        // Cleared first because a recycled holder still carries the callback of the row it showed
        // before; otherwise the setChecked below would report a change under the previous sensor's
        // id.
        holder.checkbox.setOnCheckedChangeListener(null);
        WorkbookSensorItemDataHolder sensor = sensors.get(position);
        // Ids missing from the array show as unchecked.
        holder.checkbox.setChecked(checkedStates.get(sensor.getMeasurementId(), false));
        holder.textView.setText(sensor.measurementName);
        // Even positions get app_gray and odd ones indicator_color, e.g. rows 0 and 2 are gray and
        // row 1 uses the indicator color.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundResource(R.color.app_gray);
        } else {
            holder.itemView.setBackgroundResource(R.color.indicator_color);
        }

        // Installed only after the state is set, so binding itself never triggers the listener.
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) {
                listener.onItemChecked(isChecked, sensor.getMeasurementId());
            }
        });
        // A row tap only flips the checkbox; the flip fires the checkbox listener above, so both
        // kinds of tap report through one path.
        holder.itemView.setOnClickListener(v -> {
            boolean isChecked = !holder.checkbox.isChecked();
            holder.checkbox.setChecked(isChecked);
        });
    }

    @Override
    public int getItemCount() {
        return sensors.size();
    }

    public interface OnItemCheckedListener {
        void onItemChecked(boolean isChecked, int measurementId);
    }

    public SparseBooleanArray getCheckedStateList() {
        // Returns the array the caller passed to the constructor, not a copy.
        return checkedStates;
    }
}
