/*
 * Shows the data branches of one folder of the active experiment as swipe-menu rows, each with the
 * branch name and four meter-type icons, and records which branch and meter type the user picks.
 * The row count and each row's branch are re-read from MiLABXDataHandler.AppData on every call, so
 * the list follows the folder's current contents. Binding colours and selects the row that matches
 * mActiveBranch and mMeterType. A click on an icon layout updates both fields and the branch's own
 * meter type, rebinds every row through notifyDataSetChanged and closes the enclosing
 * SwipeRevealLayout. switchIcons keeps a separate record, per meter view, of the last icon turned
 * on and swaps icon backgrounds between holders.
 */
package fourier.milab.ui.quickstart.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fourier.libui.swipe.SwipeRevealLayout;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.quickstart.views.MiLABXMeterView;

import java.util.List;

/**
 *
 * Adapter class for swipe menu, from left, used for switching meters at meterview segment. It contains multiple cell views,
 * with setup menu layouts at each one, which are used for activate a meter at meterview.
 */

public class MiLABXMetersSwipeAdapter extends RecyclerView.Adapter<MiLABXMetersSwipeAdapter.SwipeViewHolder> {
    /**
     * Branch whose row is highlighted; onBindViewHolder looks it up with indexOf in the folder's
     * current list, so a branch that is not in that list highlights no row. Any icon click
     * replaces it.
     */
    private MiLABXDataBranch mActiveBranch;
    /**
     * Taken from the RecyclerView's parent each time a holder is created; it stays null until the
     * first holder exists, which is why the click handlers check it before closing.
     */
    private SwipeRevealLayout swipeRevealLayout;
    /**
     * Holds the ordinal of an EnumnMeterType: eAnalog, eBar, eDigital or eSquare.
     */
    private int mMeterType;
    /**
     * Index of the folder in the active experiment whose branches are listed; it is read again on
     * each bind, count and click.
     */
    int folderIndex;

    /**
     * One record per meter view (meter_view_1 to meter_view_4) of the icon view last turned on
     * there. Every new SwipeViewHolder overwrites all four with its own icons, so until
     * switchIcons runs they point at the most recently created holder.
     */
    private ImageView lastClicked_1, lastClicked_2, lastClicked_3, lastClicked_4;
    /**
     * Drawable id of the "on" icon recorded for each meter view; switchIcons uses it to choose
     * which "off" drawable to apply. They start as analog, bar, digital and square for views 1 to
     * 4.
     */
    private int lastClickedIconId_1 = R.drawable.ic_analog_meter_on;
    private int lastClickedIconId_2 = R.drawable.ic_meter_bar_on;
    private int lastClickedIconId_3 = R.drawable.ic_digital_on;
    private int lastClickedIconId_4 = R.drawable.ic_meter_square_on;

    /**
     * Sets the active data branch that called the swipe menu.
     *
     * @param branch Active data branch instance.
     */
    public void setActiveBranch(MiLABXDataBranch branch) {
        mActiveBranch = branch;
    }

    /**
     * Retrieves the active data branch instance.
     *
     * @return Active data branch instance.
     */
    public MiLABXDataBranch getActiveBranch () {
        return mActiveBranch;
    }

    /**
     * Sets the meter type for active branch.
     *
     * @param type Meter type for the branch.
     */
    public void setMeterType(int type) {
        mMeterType = type;
    }

    /**
     * Retrieves the meter type of active branch.
     *
     * @return Active branch meter type.
     */
    public int getMeterType() {
        return mMeterType;
    }

    /**
     * Constructor of the adapter with folder index as param.
     *
     * @param folderIndex Folder index.
     */
    public MiLABXMetersSwipeAdapter(int folderIndex) {
        this.folderIndex = folderIndex;
    }


    /**
     * Inflates the holder view of cell in swipe menu.
     */
    @NonNull
    @Override
    public SwipeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View swipeMenuUi = LayoutInflater.from(parent.getContext()).inflate(R.layout.meter_swipe_menu_cell, parent, false);
        // Assumes the RecyclerView sits directly inside a SwipeRevealLayout; any other grandparent
        // makes this cast throw ClassCastException.
        swipeRevealLayout = (SwipeRevealLayout) parent.getParent();
        return new SwipeViewHolder(swipeMenuUi);
    }

    /**
     *
     * Bind each element to holder
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull SwipeViewHolder holder, final int position) {

        // Get the data branches of the folder from app data
        final List<MiLABXDataBranch> dataBranches = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches();

        // -1 means no row is the active one; because position is never negative, the position
        // checks below then match no row.
        int activeBranchIndex = -1;

        if (mActiveBranch != null) {
            // Example: with mActiveBranch third in the list, activeBranchIndex is 2, so only the
            // row at position 2 is coloured and may have an icon selected.
            activeBranchIndex = dataBranches.indexOf(mActiveBranch);
        }

        // The active branch title gets its plot color, the others black.
        if (activeBranchIndex >= 0 && (activeBranchIndex == position)) {
            holder.title.setTextColor(mActiveBranch.getPlotColor());
        } else {
            holder.title.setTextColor(Color.BLACK);
        }

        // The four icon checks select at most one icon in the whole list: the one in the active
        // row whose type ordinal equals mMeterType. Example: active index 2 and mMeterType equal
        // to eBar's ordinal select only barIconView of row 2.
        if ((activeBranchIndex == position) && mMeterType == MiLABXMeterView.EnumnMeterType.eAnalog.ordinal()) {
            holder.analogIconView.setSelected(true);
        } else {
            holder.analogIconView.setSelected(false);
        }
        // Throws IndexOutOfBoundsException if the folder's list has shrunk below position since
        // the adapter last counted it.
        holder.title.setText(dataBranches.get(position).getBranchName(true));

        //Click listener for analog icons
        holder.contentView.findViewById(R.id.analog_icon_layout).setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the clicked layout, not the icon view; the icons' selected state is
                // rebuilt from the fields when notifyDataSetChanged rebinds.
                v.setSelected(!v.isSelected());

                // Reads the branch again at click time, using the position captured at bind time.
                // Every click rebinds all rows, and each rebind sets a new listener carrying that
                // row's current position.
                MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(position);

                if (dataBranch != mActiveBranch) {
                    mActiveBranch = dataBranch;
                }
                // Stores the choice on the branch itself as well as in mMeterType; mMeterType
                // drives which icon is selected on the next bind.
                mActiveBranch.setMeterType(MiLABXMeterView.EnumnMeterType.eAnalog.ordinal());
                mMeterType = MiLABXMeterView.EnumnMeterType.eAnalog.ordinal();

                // Rebinds every row, so the previously active row loses its colour and selection
                // and the clicked row gains them; it must come after the field updates above.
                notifyDataSetChanged();
                // Closes the swipe menu once a meter type is chosen; the null check covers the
                // case where no holder has set the field yet.
                if (swipeRevealLayout != null) {
                    swipeRevealLayout.close(true);
                }
            }
        });

        if ((activeBranchIndex == position) && mMeterType == MiLABXMeterView.EnumnMeterType.eBar.ordinal()) {
            holder.barIconView.setSelected(true);
        } else {
            holder.barIconView.setSelected(false);
        }

        //Click listener for bar icons
        holder.contentView.findViewById(R.id.bar_icon_layout).setOnClickListener (v -> {

            v.setSelected(!v.isSelected());

            // Same steps as the analog handler, with eBar as the chosen type.
            MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(position);

                if (dataBranch != mActiveBranch) {
                    mActiveBranch = dataBranch;
                }
                mActiveBranch.setMeterType(MiLABXMeterView.EnumnMeterType.eBar.ordinal());
                mMeterType = MiLABXMeterView.EnumnMeterType.eBar.ordinal();
                notifyDataSetChanged();

                if (swipeRevealLayout != null) {
                    swipeRevealLayout.close(true);
                }
        });

        if ((activeBranchIndex == position) && mMeterType == MiLABXMeterView.EnumnMeterType.eDigital.ordinal()) {
            holder.digitalIconView.setSelected(true);
        } else {
            holder.digitalIconView.setSelected(false);
        }

        //Click listener for digital icons
        holder.contentView.findViewById(R.id.digital_icon_layout).setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setSelected(!v.isSelected());

                // Same steps as the analog handler, with eDigital as the chosen type.
                MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(position);

                if (dataBranch != mActiveBranch) {
                    mActiveBranch = dataBranch;
                }

                mActiveBranch.setMeterType(MiLABXMeterView.EnumnMeterType.eDigital.ordinal());
                mMeterType = MiLABXMeterView.EnumnMeterType.eDigital.ordinal();

                notifyDataSetChanged();
                if (swipeRevealLayout != null) {
                    swipeRevealLayout.close(true);
                }
            }
        });

        if ((activeBranchIndex == position) && mMeterType == MiLABXMeterView.EnumnMeterType.eSquare.ordinal()) {
            holder.squareIconView.setSelected(true);
        } else {
            holder.squareIconView.setSelected(false);
        }

        //Click listener for square icons
        holder.contentView.findViewById(R.id.square_icon_layout).setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setSelected(!v.isSelected());

                // Same steps as the analog handler, with eSquare as the chosen type.
                MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(position);

                if (dataBranch != mActiveBranch) {
                    mActiveBranch = dataBranch;
                }

                mActiveBranch.setMeterType(MiLABXMeterView.EnumnMeterType.eSquare.ordinal());
                mMeterType = MiLABXMeterView.EnumnMeterType.eSquare.ordinal();

                notifyDataSetChanged();
                if (swipeRevealLayout != null) {
                    swipeRevealLayout.close(true);
                }
            }
        });
    }

    /** Number of data branches in the folder. */
    @Override
    public int getItemCount() {
        // Counted from the live folder each time, so after the folder changes, a notify call on
        // the adapter is enough to update the row count; an empty folder gives zero rows.
        return MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().size();
    }

    /**
     *
     * View holder of a swipe menu cell; it also resets the last clicked icon
     * of each meter view to this cell's icons.
     */
    public class SwipeViewHolder extends RecyclerView.ViewHolder {
        View contentView;
        TextView title;
        ImageView analogIconView, barIconView, digitalIconView, squareIconView;

        SwipeViewHolder(View view) {
            super(view);
            contentView = view;
            title = (TextView) view.findViewById(R.id.meter_swipe_menu_title);
            analogIconView = (ImageView) view.findViewById(R.id.analog_icon);
            barIconView = (ImageView) view.findViewById(R.id.bar_icon);
            digitalIconView = (ImageView) view.findViewById(R.id.digital_icon);
            squareIconView = (ImageView) view.findViewById(R.id.square_icon);

            // Overwriting the records here makes the most recently created holder's icons the last
            // clicked icons of all four meter views, whatever its position.
            lastClicked_1 = analogIconView;
            lastClicked_2 = barIconView;
            lastClicked_3 = digitalIconView;
            lastClicked_4 = squareIconView;
        }
    }

    /**
     * Icon handler for meterviews, switches icons according to last close click header class
     *
     * @param holder View holder of the clicked cell.
     * @param index  Meter type index of the clicked icon.
     */
    public void switchIcons(SwipeViewHolder holder , int index) {

        // Picks the record by the id of the view that holds this cell's item view, expected to be
        // one of meter_view_1 to meter_view_4; with any other id no icon changes.
        int header_last_id = ((ViewGroup) holder.itemView.getParent()).getId();

        // Throws ArrayIndexOutOfBoundsException if index lies outside the enum's range, before any
        // icon changes.
        MiLABXMeterView.EnumnMeterType type = MiLABXMeterView.EnumnMeterType.values()[index];

        if (header_last_id == R.id.meter_view_1) {

                // For meter view 1, the recorded "on" drawable decides which type is turned off,
                // both on this holder's icon of that type and on the recorded icon. Example: with
                // the initial analog id, holder.analogIconView and lastClicked_1 both get
                // ic_analog_meter_off.
                if (lastClickedIconId_1 == R.drawable.ic_analog_meter_on) {

                    holder.analogIconView.setBackgroundResource(R.drawable.ic_analog_meter_off);
                    lastClicked_1.setBackgroundResource(R.drawable.ic_analog_meter_off);

                } else if (lastClickedIconId_1 == R.drawable.ic_meter_bar_on) {

                    holder.barIconView.setBackgroundResource(R.drawable.ic_meter_bar_off);
                    lastClicked_1.setBackgroundResource(R.drawable.ic_meter_bar_off);

                } else if (lastClickedIconId_1 == R.drawable.ic_digital_on){

                    holder.digitalIconView.setBackgroundResource(R.drawable.ic_digital_off);
                    lastClicked_1.setBackgroundResource(R.drawable.ic_digital_off);

                } else if (lastClickedIconId_1 == R.drawable.ic_meter_square_on) {

                    holder.squareIconView.setBackgroundResource(R.drawable.ic_meter_square_off);
                    lastClicked_1.setBackgroundResource(R.drawable.ic_meter_square_off);
                }

                // Index 0 to 3 stands for analog, bar, digital, square. Only
                // meter_view_1 records the clicked icon for all four types; any other index
                // throws.
                switch (index) {
                    // Example: index 2 records holder.digitalIconView with the digital "on" id, so
                    // the next call for meter view 1 turns the digital icons off.
                    case 0:
                        lastClicked_1 = holder.analogIconView;
                        lastClickedIconId_1 = R.drawable.ic_analog_meter_on;
                        break;
                    case 1:
                        lastClicked_1 = holder.barIconView;
                        lastClickedIconId_1 = R.drawable.ic_meter_bar_on;
                        break;
                    case 2:
                        lastClicked_1 = holder.digitalIconView;
                        lastClickedIconId_1 = R.drawable.ic_digital_on;
                        break;
                    case 3:
                        lastClicked_1 = holder.squareIconView;
                        lastClickedIconId_1 = R.drawable.ic_meter_square_on;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + index);
                }

        } else if (header_last_id == R.id.meter_view_2) {
                // For meter views 2 to 4, only the recorded icon is turned off. The record moves
                // to this holder's analog icon only when the recorded type was analog and
                // otherwise stays as it was, so index does not affect these branches.
                if (lastClickedIconId_2 == R.drawable.ic_analog_meter_on) {

                    lastClicked_2.setBackgroundResource(R.drawable.ic_analog_meter_off);

                    lastClicked_2 = holder.analogIconView;
                    lastClickedIconId_2 = R.drawable.ic_analog_meter_on;

                } else if (lastClickedIconId_2 == R.drawable.ic_meter_bar_on) {
                    lastClicked_2.setBackgroundResource(R.drawable.ic_meter_bar_off);
                } else if (lastClickedIconId_2 == R.drawable.ic_digital_on) {
                    lastClicked_2.setBackgroundResource(R.drawable.ic_digital_off);
                } else if (lastClickedIconId_2 == R.drawable.ic_meter_square_on) {
                    lastClicked_2.setBackgroundResource(R.drawable.ic_meter_square_off);
                }

        } else if (header_last_id == R.id.meter_view_3) {
                // Same handling as meter view 2, using the third record.
                if (lastClickedIconId_3 == R.drawable.ic_analog_meter_on) {

                    lastClicked_3.setBackgroundResource(R.drawable.ic_analog_meter_off);
                    lastClicked_3 = holder.analogIconView;
                    lastClickedIconId_3 = R.drawable.ic_analog_meter_on;

                } else if (lastClickedIconId_3 == R.drawable.ic_meter_bar_on) {
                    lastClicked_3.setBackgroundResource(R.drawable.ic_meter_bar_off);
                } else if (lastClickedIconId_3 == R.drawable.ic_digital_on) {
                    lastClicked_3.setBackgroundResource(R.drawable.ic_digital_off);
                } else if (lastClickedIconId_3 == R.drawable.ic_meter_square_on) {
                    lastClicked_3.setBackgroundResource(R.drawable.ic_meter_square_off);
                }

        } else if (header_last_id == R.id.meter_view_4) {
                // Same handling as meter view 2, using the fourth record.
                if (lastClickedIconId_4 == R.drawable.ic_analog_meter_on) {

                    lastClicked_4.setBackgroundResource(R.drawable.ic_analog_meter_off);
                    lastClicked_4 = holder.analogIconView;
                    lastClickedIconId_4 = R.drawable.ic_analog_meter_on;

                } else if (lastClickedIconId_4 == R.drawable.ic_meter_bar_on) {
                    lastClicked_4.setBackgroundResource(R.drawable.ic_meter_bar_off);
                } else if (lastClickedIconId_4 == R.drawable.ic_digital_on) {
                    lastClicked_4.setBackgroundResource(R.drawable.ic_digital_off);
                } else if (lastClickedIconId_4 == R.drawable.ic_meter_square_on) {
                    lastClicked_4.setBackgroundResource(R.drawable.ic_meter_square_off);
                }
        }

    }
}
