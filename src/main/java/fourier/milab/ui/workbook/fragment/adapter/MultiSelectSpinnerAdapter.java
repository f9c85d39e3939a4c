/*
 * Binds a checkbox and label to each row of a multi-select list. It writes every toggle straight
 * into the selected array the caller passed in. Labels and array are indexed alike, and the row
 * count is the label count.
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
 * Checkbox list of a multi-select drop-down. Toggling a row writes straight into the caller's
 * selected array, which the caller reads back when the drop-down closes.
 */
public class MultiSelectSpinnerAdapter extends RecyclerView.Adapter<MultiSelectSpinnerAdapter.ItemViewHolder> {

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkbox;
        TextView textView;

        ItemViewHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.workbook_multichoice_checkbox);
            textView = view.findViewById(R.id.workbook_multichoice_textview);
        }
    }

    private final List<String> labels;
    /**
     * Shared with the caller rather than copied; its length must be at least labels.size(), or
     * binding a row throws.
     */
    private final boolean[] selected;

    public MultiSelectSpinnerAdapter(List<String> labels, boolean[] selected) {
        this.labels = labels;
        this.selected = selected;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_multichoice_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Clears the listener before setChecked; otherwise a recycled holder's previous listener
        // would write this row's stored value into a slot.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(selected[position]);
        holder.textView.setText(labels.get(position));
        // Reads the position when the toggle happens, not the one captured at bind time, so a row
        // that has moved still writes its own slot.
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> selected[holder.getAdapterPosition()] = isChecked);
        // A tap anywhere on the row flips the checkbox, and the flip fires the listener above.
        holder.itemView.setOnClickListener(v -> holder.checkbox.setChecked(!holder.checkbox.isChecked()));
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }
}
