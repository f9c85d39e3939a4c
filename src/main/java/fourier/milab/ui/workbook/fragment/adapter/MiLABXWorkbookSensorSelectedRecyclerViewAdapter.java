/*
 * Lists the sensors already chosen as alternately shaded rows whose checkboxes are set checked on
 * every bind. Unchecking or rechecking a row, by its box or by tapping the row, reports the row
 * position, the new state and the measurement id to the listener. The adapter keeps no selection
 * state of its own, and any change to the list is left to its caller.
 */
package fourier.milab.ui.workbook.fragment.adapter;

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
 * It will show one checkbox with text for every sensor available is selected in the workbook.
 */
public class MiLABXWorkbookSensorSelectedRecyclerViewAdapter extends RecyclerView.Adapter<MiLABXWorkbookSensorSelectedRecyclerViewAdapter.WorkbookSensorSelectedItemViewHolder> {

    public static class WorkbookSensorSelectedItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkbox;
        TextView textView;

        public WorkbookSensorSelectedItemViewHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.workbook_multichoice_checkbox);
            textView = view.findViewById(R.id.workbook_multichoice_textview);
        }
    }

    public static class WorkbookSensorSelectedItemDataHolder {
        boolean isChecked;
        String measurementName;
        int measurementId;

        public WorkbookSensorSelectedItemDataHolder(boolean isChecked, String measurementName, int measurementId) {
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

    /**
     * Only read here; the adapter never adds or removes entries itself.
     */
    private List<WorkbookSensorSelectedItemDataHolder> sensors;
    private final OnItemClickListener listener;

    public MiLABXWorkbookSensorSelectedRecyclerViewAdapter(List<WorkbookSensorSelectedItemDataHolder> sensors, OnItemClickListener listener) {
        this.sensors = sensors;
        this.listener = listener;
    }

    @Override
    public WorkbookSensorSelectedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_multichoice_item, parent, false);
        return new WorkbookSensorSelectedItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkbookSensorSelectedItemViewHolder holder, int position) {
        // Remove the listener temporarily
        holder.checkbox.setOnCheckedChangeListener(null);

        // Update the checkbox state
        WorkbookSensorSelectedItemDataHolder sensor = sensors.get(position);
        holder.textView.setText(sensor.measurementName);
        // Checked on every bind regardless of the data holder's isChecked, so a row unchecked
        // earlier shows as checked again once it is rebound.
        holder.checkbox.setChecked(true);
        // Even positions are gray and odd ones use the indicator color, matching the
        // unselected-sensor list.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundResource(R.color.app_gray);
        } else {
            holder.itemView.setBackgroundResource(R.color.indicator_color);
        }
        // Set the click listener
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) {
                // The position is the one captured when this row was bound, not looked up at click
                // time. For example, a row bound at 3 reports 3 until it is bound again.
                listener.onItemClick(position, isChecked, sensor.getMeasurementId());
            }
        });
        // A row tap flips the checkbox, which then reports through the checkbox listener above.
        holder.itemView.setOnClickListener(v -> {
            boolean isChecked = !holder.checkbox.isChecked();
            holder.checkbox.setChecked(isChecked);
        });
    }

    @Override
    public int getItemCount() {
        return sensors.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, boolean isChecked, int measurementId);
    }

}
