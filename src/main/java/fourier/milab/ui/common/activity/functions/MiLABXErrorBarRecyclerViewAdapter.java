/*
 * Shows a checkbox list of runs for choosing which runs take part in an error-bar calculation,
 * with the first row acting as a master toggle for the others. The adapter reads and writes the
 * isChecked flag of the list it is given, so the caller sees the user's choices in that same list.
 * The row whose folder index equals currentFolderIndex is always shown checked and cannot be
 * changed.
 */
package fourier.milab.ui.common.activity.functions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;

import java.util.List;

public class MiLABXErrorBarRecyclerViewAdapter extends RecyclerView.Adapter<MiLABXErrorBarRecyclerViewAdapter.ErrorBarViewHolder> {
    /**
     * Shared with the caller and changed in place; the adapter never copies it.
     */
    private List<RecyclerViewItemErrorBar> runs;
    private int currentFolderIndex;


    public MiLABXErrorBarRecyclerViewAdapter(List<RecyclerViewItemErrorBar> runs, int currentFolderIndex) {
        this.runs = runs;
        this.currentFolderIndex = currentFolderIndex;
    }

    @Override
    public ErrorBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_error_bar_stdev_item, parent, false);
        return new ErrorBarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ErrorBarViewHolder holder, int position) {
        RecyclerViewItemErrorBar run = runs.get(position);
        holder.textView.setText(run.folderRun);
        // Removing the old listener first stops setChecked on a recycled row from firing the
        // previous binding's listener and rewriting other items.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(run.isChecked);
        // The forced value is also written back to the model, so counts taken from the list
        // include the current run.
        if (run.getFolderIndex() == currentFolderIndex) {
            holder.checkbox.setChecked(true);
            run.isChecked = true;
            holder.checkbox.setEnabled(false);
        } else {
            holder.checkbox.setEnabled(true);
        }

        // Item 0 is "All Runs": it toggles every run and follows their combined state
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            run.isChecked = isChecked;
            if (position == 0) {
                for (int i = 1; i < runs.size(); i++) {
                    runs.get(i).isChecked = isChecked;
                    // Each rebind runs the forced-check rule again, so unchecking All Runs still
                    // leaves the current run's flag true.
                    notifyItemChanged(i);
                }
            } else {
                // Entry 0 is left out of the scan; e.g. with rows All, Run 1 and Run 3 both
                // checked, All becomes checked and is rebound.
                boolean allOthersChecked = true;
                for (int i = 1; i < runs.size(); i++) {
                    if (!runs.get(i).isChecked) {
                        allOthersChecked = false;
                        break;
                    }
                }

                if (allOthersChecked && !runs.get(0).isChecked) {
                    runs.get(0).isChecked = true;
                    notifyItemChanged(0);
                } else if (!allOthersChecked && runs.get(0).isChecked) {
                    runs.get(0).isChecked = false;
                    notifyItemChanged(0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return runs.size();
    }

    public static class ErrorBarViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        CheckBox checkbox;

        public ErrorBarViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view_error_bar_folder);
            checkbox = itemView.findViewById(R.id.checkbox_error_bar_folder);
        }
    }

    public static class RecyclerViewItemErrorBar {
        String folderRun;
        boolean isChecked;
        int folderIndex;

        public RecyclerViewItemErrorBar(String folderRun, boolean isChecked, int folderIndex) {
            this.folderRun = folderRun;
            this.isChecked = isChecked;
            this.folderIndex = folderIndex;
        }

        public int getFolderIndex() {
            return folderIndex;
        }
    }
}
