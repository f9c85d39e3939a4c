/*
 * Shows stored experiments as cards in a RecyclerView, each with a name and a spinner menu whose
 * entries depend on the mode passed to the constructor. Tapping a card or choosing the first
 * action goes through loadExperiment, which may first offer to save the experiment currently in
 * memory. Rename and delete do not change storage here; they fill in the card's ExperimentItem and
 * post it as a notification through the app's event handler. Share sets the static export option
 * and then asks the database layer to prepare that record for export. The context must be a
 * MiLABXSavedExperimentsActivity, since the load paths cast it to one.
 */
package fourier.milab.ui.common.activity.experiment.storage;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiLABXExperimentCardsAdapter extends RecyclerView.Adapter<MiLABXExperimentCardsAdapter.ViewHolder> {

    /**
     * Used for strings, dialogs and toasts, and cast to the hosting activity when an experiment is
     * loaded.
     */
    private final Context context;
    /**
     * One menu list is built once and shared by every bound card's spinner.
     */
    private final List<String> menu = new ArrayList<>();
    /**
     * The caller's list itself, not a copy, already reversed by the constructor.
     */
    private final List<MiLABXExperimentStorageContent.ExperimentItem> values;


    public MiLABXExperimentCardsAdapter(Context context, List<MiLABXExperimentStorageContent.ExperimentItem> items, int mode) {
        this.context = context;
        // Reverses the caller's list in place, so a list of three items A, B, C is shown as C, B,
        // A and the caller sees that order too.
        if (items.size() != 0) Collections.reverse(items);
        this.values = items;

        // The first menu entry is a blank placeholder the spinner is reset to after each selection
        if (mode == 0) {
            menu.add("       ");
            menu.add(context.getString(R.string.common_load));
            menu.add(context.getString(R.string.common_rename));
            menu.add(context.getString(R.string.common_share));
            menu.add(context.getString(R.string.common_delete));
        } else if (mode == 1) {
            menu.add("       ");
            menu.add(context.getString(R.string.common_load));
        } else if (mode == 2) {
            menu.add("       ");
            menu.add(context.getString(R.string.common_attach));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_experiment_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the item so the listeners below act on whatever card this holder shows
        // now, not on the position captured at bind time.
        holder.mItem = values.get(position);
        holder.textView_Content.setText(values.get(position).name);
        holder.spinner_Menu.attachDataSource(menu);
        holder.spinner_Menu.setSelectedIndex(0);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadExperiment(holder);
            }
        });

        // The position is the spinner index, and each case matches the mode 0 menu. In mode 2 the
        // attach entry sits at index 1, so it runs the same load path as case 1.
        holder.spinner_Menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Resets to the blank entry before acting on the choice.
                holder.spinner_Menu.setSelectedIndex(0);
                switch (position) {
                    case 1: {
                        loadExperiment(holder);
                        break;
                    }
                    // Rename opens a dialog that shows the current name as its label and turns the
                    // create button into a rename button.
                    case 2: {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_input_custom_view);
                        dialog.setTitle(R.string.app_name);

                        ((ImageView) dialog.findViewById(R.id.input_icon)).setVisibility(View.GONE);
                        ((TextView) dialog.findViewById(R.id.input_label)).setText(holder.mItem.name);

                        final EditText rename_input = (EditText) dialog.findViewById(R.id.input_inputText);

                        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.input_cancel_b);
                        final Button dialogButtonCreate = (Button) dialog.findViewById(R.id.input_create_b);
                        dialogButtonCreate.setText(R.string.common_rename);
                        dialogButtonCreate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty input is refused with a toast and the dialog stays
                                // open; any text of one or more characters is accepted.
                                if (rename_input.getText().length() >= 1) {
                                    dialog.dismiss();

                                    // The new name and the application context are stored on the
                                    // item, and the item is posted with the rename notification;
                                    // this adapter does no renaming of its own.
                                    holder.mItem.rename = rename_input.getText().toString();
                                    holder.mItem.context = context.getApplicationContext();
                                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                                            .postNotification(
                                                    MiLABXDataManager.Notifications.RenameExperimentFromArchiveNotification.toString(),
                                                    holder.mItem);
                                } else {
                                    Toast.makeText(context, R.string.common_wrong_input_value, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        break;
                    }
                    case 3: {
                        // The export option is set before the record is handed to prepareForExport
                        // by its database id.
                        MiLABXFilePersister.exportOptions = 1;
                        MiLABXDataHandler.Database.prepareForExport(holder.mItem.recordId);
                        break;
                    }
                    case 4: {
                        // Delete asks for confirmation first. Only the yes button posts the delete
                        // notification with the item; no does nothing.
                        Dialog dialog = DialogUtils.createAlertWithTwoButtons(context,
                                context.getString(R.string.app_name),
                                context.getString(R.string.are_you_sure_you_want_to_delete_experiment) + System.lineSeparator() +
                                        context.getString(R.string.common_save_mesage),
                                context.getString(R.string.common_no),
                                context.getString(R.string.common_yes),
                                new CustomDialog.DialogListener() {
                                    @Override
                                    public void onPositiveButton() {
                                        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                                                .postNotification(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), holder.mItem);
                                    }

                                    @Override
                                    public void onNegativeButton() {

                                    }
                                });

                        // A dialog is shown only if the helper returned one and it is not already
                        // showing.
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Loads the holder's experiment through the activity. If the experiment in memory needs
     * saving, a yes or no prompt comes first. Yes saves the active experiment and records the
     * chosen item on the activity as mUserSelectedItem instead of loading it here. No loads the
     * chosen item without saving.
     */
    private void loadExperiment(ViewHolder holder) {
        if (MiLABXDataHandler.AppData.needSaveExperiment()) {
            Dialog dialog = DialogUtils.createAlertWithTwoButtons(context,
                    context.getString(R.string.app_name),
                    context.getString(R.string.app_active_experiment_in_memory) + System.lineSeparator() +
                            context.getString(R.string.common_save_mesage),
                    context.getString(R.string.common_no),
                    context.getString(R.string.common_yes),
                    new CustomDialog.DialogListener() {
                        @Override
                        public void onPositiveButton() {
                            MiLABXDataHandler.Database.saveExperiment(context,
                                    MiLABXDataHandler.AppData.getActiveExperiment(), true);

                            ((MiLABXSavedExperimentsActivity) context).mUserSelectedItem = holder.mItem;
                        }

                        @Override
                        public void onNegativeButton() {
                            ((MiLABXSavedExperimentsActivity) context).loadExperiment(holder.mItem);
                        }
                    });

            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } else {
            ((MiLABXSavedExperimentsActivity) context).loadExperiment(holder.mItem);
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Holds the card's root view, name label and action spinner, looked up once per inflated card.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final NiceSpinner spinner_Menu;
        public final TextView textView_Content;
        /**
         * Reassigned on every bind, so it always refers to the item at the holder's current
         * position.
         */
        public MiLABXExperimentStorageContent.ExperimentItem mItem;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.textView_Content = view.findViewById(R.id.content);
            this.spinner_Menu = view.findViewById(R.id.spinner_Menu);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView_Content.getText() + "'";
        }
    }
}
