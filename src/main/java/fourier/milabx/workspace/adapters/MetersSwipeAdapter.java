/*
 * Binds one row per data branch of the active experiment's active folder, each row showing the
 * branch name and four meter-style icons (analog, bar, digital, square). The adapter keeps the
 * chosen branch and a meter-type ordinal. The chosen branch's row takes that branch's plot color
 * and has the matching icon marked selected, while other rows get a light gray background and
 * black titles. Tapping an icon's layout makes that row's branch active, writes the meter type to
 * the branch and to the adapter, rebinds every row and closes the enclosing swipe layout.
 * switchIcons separately swaps icon drawables for up to four RecyclerViews, each tracked by its
 * own last-clicked icon and drawable id.
 */
package fourier.milabx.workspace.adapters;

import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fourier.libui.swipe.SwipeRevealLayout;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataManager;
import fourier.milabx.workspace.fragments.views.MeterView;

import java.util.List;

/**
 * Row count and contents are read from DataManager on every call, so the adapter keeps no copy of
 * the branch list; after that list changes, callers must notify the adapter for the rows to
 * follow.
 */
public class MetersSwipeAdapter extends RecyclerView.Adapter<MetersSwipeAdapter.SwipeViewHolder> {

    /**
     * Branch whose row is highlighted; null means no row is highlighted, and a branch missing from
     * the current list has the same effect because indexOf then returns -1.
     */
    private DataBranch mActiveBranch = null;
    /**
     * Holds the ordinal of a MeterView.EnumnMeterType constant; the default 0 is the first
     * constant's ordinal, and it only marks an icon on the active branch's row.
     */
    private int mMeterType = 0;

    /**
     * Setters only store the value; rows keep their old look until the adapter is notified, for
     * example through notifyDataSetChanged.
     */
    public void setActiveBranch(DataBranch branch) {
        mActiveBranch = branch;
    }

    public DataBranch getActiveBranch() {
        return mActiveBranch;
    }

    /**
     * Expects an EnumnMeterType ordinal, since binding compares it with ordinal() of each
     * constant.
     */
    public void setMeterType(int type) {
        mMeterType = type;
    }

    public int getMeterType() {
        return mMeterType;
    }

    /**
     * Caches the title and the four icon views of one row; contentView is the row root, used to
     * look up the background and click layouts that are not cached here.
     */
    public class SwipeViewHolder extends RecyclerView.ViewHolder {
        TextView    title;
        ImageView   analogIconView;
        ImageView   barIconView;
        ImageView   digitalIconView;
        ImageView   squareIconView;
        View        contentView;

        SwipeViewHolder(View view) {
            super(view);
            contentView = view;

            // The casts assume these ids exist in meter_swipe_menu_cell with these view types;
            // findViewById returns null for a missing id.
            title = (TextView)view.findViewById(R.id.meter_swipe_menu_title);
            analogIconView = (ImageView)view.findViewById(R.id.analog_icon);
            barIconView = (ImageView)view.findViewById(R.id.bar_icon);
            digitalIconView = (ImageView)view.findViewById(R.id.digital_icon);
            squareIconView = (ImageView)view.findViewById(R.id.square_icon);

            // Every new holder points all four adapter-wide last-clicked fields at its own icons,
            // so until switchIcons runs they refer to the most recently created row; the pairing
            // (1 analog, 2 bar, 3 digital, 4 square) matches the initial drawable ids further
            // down.
            lastClicked_1 = analogIconView;
            lastClicked_2 = barIconView;
            lastClicked_3 = digitalIconView;
            lastClicked_4 = squareIconView;
        }
    }

    /**
     * Set from the RecyclerView's parent when holders are created; the click handlers close it
     * after a meter type is chosen.
     */
    private SwipeRevealLayout   swipeRevealLayout;

    @Override
    public SwipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meter_swipe_menu_cell, parent, false);
        // Requires the RecyclerView's direct parent to be a SwipeRevealLayout, otherwise this cast
        // throws ClassCastException; each call overwrites the field with the parent of the list
        // creating the holder.
        swipeRevealLayout = (SwipeRevealLayout)parent.getParent();
        return new SwipeViewHolder(view);
    }

    /**
     * Rebuilds the whole row state from mActiveBranch and mMeterType on every bind, since holders
     * are reused and must not keep an earlier row's colors or selection. Example: with the active
     * branch at index 2 and mMeterType equal to eBar's ordinal, row 2 gets the plot color and a
     * selected bar icon, while rows 0, 1 and 3 get light gray, black titles and no selected icon.
     */
    @Override
    public void onBindViewHolder(final SwipeViewHolder swipeViewHolder, final int pos) {
        // Fetched fresh on each bind; pos is expected to be below its size, which holds while
        // getItemCount reads the same list.
        List<DataBranch> branches = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches();

        // indexOf matches by equals; -1 remains when there is no active branch or it is not in
        // this folder, and then no row matches because pos is never negative.
        int selectedIndex = -1;
        if (mActiveBranch != null)
            selectedIndex = branches.indexOf(mActiveBranch);

        if (selectedIndex >= 0 && selectedIndex == pos) {
            swipeViewHolder.contentView.findViewById(R.id.meter_secondary_view_layout).setBackgroundColor(mActiveBranch.getPlotColor());
            swipeViewHolder.title.setTextColor(mActiveBranch.getPlotColor());
        }
        else {
            swipeViewHolder.contentView.findViewById(R.id.meter_secondary_view_layout).setBackgroundColor(Color.LTGRAY);
            swipeViewHolder.title.setTextColor(Color.BLACK);
        }
        
        // Each icon's selected state is set on both paths so a reused holder drops a selection
        // left from an earlier row.
        if (selectedIndex == pos && mMeterType == MeterView.EnumnMeterType.eAnalog.ordinal())
            swipeViewHolder.analogIconView.setSelected(true);
        else
            swipeViewHolder.analogIconView.setSelected(false);

        swipeViewHolder.title.setText(branches.get(pos).getBranchName(true));
        // The listener is replaced on every bind and captures pos as bound now, so a row that
        // moves without being rebound keeps its old position.
        swipeViewHolder.contentView.findViewById(R.id.analog_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the tapped layout's own state at once; the icon views get their state back
                // from the rebind triggered below.
                v.setSelected(!v.isSelected());
                // Reads the branch again from the current list instead of reusing the one seen at
                // bind time.
                DataBranch branch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(pos);
                // Reference comparison; either way the tapped row's branch ends up active.
                if (branch != mActiveBranch)
                    mActiveBranch = branch;
                // The type is stored both on the branch and in mMeterType; the adapter field is
                // what drives icon selection on rebind.
                mActiveBranch.setMeterType(MeterView.EnumnMeterType.eAnalog.ordinal());
                mMeterType = MeterView.EnumnMeterType.eAnalog.ordinal();
                // Rebinds every row, not just this one, because the previously highlighted row
                // must go back to gray.
                notifyDataSetChanged();
                // Null only when no holder has been created yet.
                if (swipeRevealLayout != null)
                    swipeRevealLayout.close(true);
            }
        });

        if (selectedIndex == pos && mMeterType == MeterView.EnumnMeterType.eBar.ordinal())
            swipeViewHolder.barIconView.setSelected(true);
        else
            swipeViewHolder.barIconView.setSelected(false);
        // Same steps as the analog handler, using eBar.
        swipeViewHolder.contentView.findViewById(R.id.bar_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                DataBranch branch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(pos);
                if (branch != mActiveBranch)
                    mActiveBranch = branch;
                mActiveBranch.setMeterType(MeterView.EnumnMeterType.eBar.ordinal());
                mMeterType = MeterView.EnumnMeterType.eBar.ordinal();
                notifyDataSetChanged();
                if (swipeRevealLayout != null)
                    swipeRevealLayout.close(true);
            }
        });

        if (selectedIndex == pos && mMeterType == MeterView.EnumnMeterType.eDigital.ordinal())
            swipeViewHolder.digitalIconView.setSelected(true);
        else
            swipeViewHolder.digitalIconView.setSelected(false);
        // Same steps as the analog handler, using eDigital.
        swipeViewHolder.contentView.findViewById(R.id.digital_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                DataBranch branch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(pos);
                if (branch != mActiveBranch)
                    mActiveBranch = branch;
                mActiveBranch.setMeterType(MeterView.EnumnMeterType.eDigital.ordinal());
                mMeterType = MeterView.EnumnMeterType.eDigital.ordinal();
                notifyDataSetChanged();
                if (swipeRevealLayout != null)
                    swipeRevealLayout.close(true);
            }
        });

        if (selectedIndex == pos && mMeterType == MeterView.EnumnMeterType.eSquare.ordinal())
            swipeViewHolder.squareIconView.setSelected(true);
        else
            swipeViewHolder.squareIconView.setSelected(false);
        // Same steps as the analog handler, using eSquare.
        swipeViewHolder.contentView.findViewById(R.id.square_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                DataBranch branch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(pos);
                if (branch != mActiveBranch)
                    mActiveBranch = branch;
                mActiveBranch.setMeterType(MeterView.EnumnMeterType.eSquare.ordinal());
                mMeterType = MeterView.EnumnMeterType.eSquare.ordinal();
                notifyDataSetChanged();
                if (swipeRevealLayout != null)
                    swipeRevealLayout.close(true);
            }
        });
    }

    /**
     * Reads the live list on each call; an empty folder gives zero rows, so onBindViewHolder is
     * not invoked.
     */
    @Override
    public int getItemCount() {
        return DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size();
    }


    // TODO: Refactor this, shouldn't use ImageViews and compare Ids like this
    private ImageView   lastClicked_1;
    private ImageView   lastClicked_2;
    private ImageView   lastClicked_3;
    private ImageView   lastClicked_4;
    /**
     * Each list's drawable id records which icon was last turned on and picks the case in
     * switchIcons' first switch; the initial values pair with the icons each new holder assigns to
     * lastClicked_1 through lastClicked_4.
     */
    private int         lastClickedIconId_1 = R.drawable.theme_light_gray_analog_on;
    private int         lastClickedIconId_2 = R.drawable.theme_light_gray_bar_on;
    private int         lastClickedIconId_3 = R.drawable.theme_light_gray_digital_on;
    private int         lastClickedIconId_4 = R.drawable.theme_light_gray_square_on;
    /**
     * index is an EnumnMeterType ordinal, and one outside values() throws
     * ArrayIndexOutOfBoundsException. The holder must be attached, since its parent's id selects
     * which list's state is updated; a parent with any other id leaves all state unchanged, and a
     * detached holder has a null parent, so getId throws.
     */
    public void switchIcons(SwipeViewHolder swipeViewHolder, int index) {
        int rvId = ((ViewGroup)(swipeViewHolder.itemView.getParent())).getId();
        MeterView.EnumnMeterType meterType = MeterView.EnumnMeterType.values()[index];

        // First list: turns off both the previously recorded icon and the same kind of icon in
        // this holder, then records the new choice. Example: with lastClickedIconId_1 holding the
        // analog on drawable and index naming eBar, both analog icons get the analog off drawable
        // and lastClicked_1 becomes this holder's bar icon.
        if (rvId == R.id.recycler_view_layout_1) {
            switch (lastClickedIconId_1) {
                case R.drawable.theme_light_gray_analog_on:
                    swipeViewHolder.analogIconView.setBackgroundResource(R.drawable.theme_light_gray_analog_off);
                    lastClicked_1.setBackgroundResource(R.drawable.theme_light_gray_analog_off);
                    break;
                case R.drawable.theme_light_gray_bar_on:
                    swipeViewHolder.barIconView.setBackgroundResource(R.drawable.theme_light_gray_bar_off);
                    lastClicked_1.setBackgroundResource(R.drawable.theme_light_gray_bar_off);
                    break;
                case R.drawable.theme_light_gray_digital_on:
                    swipeViewHolder.digitalIconView.setBackgroundResource(R.drawable.theme_light_gray_digital_off);
                    lastClicked_1.setBackgroundResource(R.drawable.theme_light_gray_digital_off);
                    break;
                case R.drawable.theme_light_gray_square_on:
                    swipeViewHolder.squareIconView.setBackgroundResource(R.drawable.theme_light_gray_square_off);
                    lastClicked_1.setBackgroundResource(R.drawable.theme_light_gray_square_off);
                    break;
            }
            // Records the chosen icon and its on drawable id, which the next call uses to decide
            // what to turn off.
            switch (meterType) {
                case eAnalog:
                    lastClicked_1 = swipeViewHolder.analogIconView;
                    lastClickedIconId_1 = R.drawable.theme_light_gray_analog_on;
                    break;
                case eBar:
                    lastClicked_1 = swipeViewHolder.barIconView;
                    lastClickedIconId_1 = R.drawable.theme_light_gray_bar_on;
                    break;
                case eDigital:
                    lastClicked_1 = swipeViewHolder.digitalIconView;
                    lastClickedIconId_1 = R.drawable.theme_light_gray_digital_on;
                    break;
                case eSquare:
                    lastClicked_1 = swipeViewHolder.squareIconView;
                    lastClickedIconId_1 = R.drawable.theme_light_gray_square_on;
                    break;
            }

        }
        else if (rvId == R.id.recycler_view_layout_2) {
            // Turns off the icon recorded as last clicked, then records the icon picked by index
            // in lastClicked_2 and its id.
            switch (lastClickedIconId_2) {
                // Besides turning off the analog icon, this case points lastClicked_2 at this
                // holder's analog icon; the switch below assigns both fields again for each of the
                // four meter types.
                case R.drawable.theme_light_gray_analog_on:
                    lastClicked_2.setBackgroundResource(R.drawable.theme_light_gray_analog_off);
                    lastClicked_2 = swipeViewHolder.analogIconView;
                    lastClickedIconId_2 = R.drawable.theme_light_gray_analog_on;
                    break;
                case R.drawable.theme_light_gray_bar_on:
                    lastClicked_2.setBackgroundResource(R.drawable.theme_light_gray_bar_off);
                    break;
                case R.drawable.theme_light_gray_digital_on:
                    lastClicked_2.setBackgroundResource(R.drawable.theme_light_gray_digital_off);
                    break;
                case R.drawable.theme_light_gray_square_on:
                    lastClicked_2.setBackgroundResource(R.drawable.theme_light_gray_square_off);
                    break;
            }
            // Overwrites whatever the first switch recorded, so the icon chosen now is the one the
            // next call turns off.
            switch (meterType) {
                case eAnalog:
                    lastClicked_2 = swipeViewHolder.analogIconView;
                    lastClickedIconId_2 = R.drawable.theme_light_gray_analog_on;
                    break;
                case eBar:
                    lastClicked_2 = swipeViewHolder.barIconView;
                    lastClickedIconId_2 = R.drawable.theme_light_gray_bar_on;
                    break;
                case eDigital:
                    lastClicked_2 = swipeViewHolder.digitalIconView;
                    lastClickedIconId_2 = R.drawable.theme_light_gray_digital_on;
                    break;
                case eSquare:
                    lastClicked_2 = swipeViewHolder.squareIconView;
                    lastClickedIconId_2 = R.drawable.theme_light_gray_square_on;
                    break;
            }
        }
        else if (rvId == R.id.recycler_view_layout_3) {
            // Follows the same pattern as the second list: the icon picked by index is recorded
            // in lastClicked_3.
            switch (lastClickedIconId_3) {
                // As in the second list, these assignments are replaced by the switch below for
                // each of the four meter types.
                case R.drawable.theme_light_gray_analog_on:
                    lastClicked_3.setBackgroundResource(R.drawable.theme_light_gray_analog_off);
                    lastClicked_3 = swipeViewHolder.analogIconView;
                    lastClickedIconId_3 = R.drawable.theme_light_gray_analog_on;
                    break;
                case R.drawable.theme_light_gray_bar_on:
                    lastClicked_3.setBackgroundResource(R.drawable.theme_light_gray_bar_off);
                    break;
                case R.drawable.theme_light_gray_digital_on:
                    lastClicked_3.setBackgroundResource(R.drawable.theme_light_gray_digital_off);
                    break;
                case R.drawable.theme_light_gray_square_on:
                    lastClicked_3.setBackgroundResource(R.drawable.theme_light_gray_square_off);
                    break;
            }
            switch (meterType) {
                case eAnalog:
                    lastClicked_3 = swipeViewHolder.analogIconView;
                    lastClickedIconId_3 = R.drawable.theme_light_gray_analog_on;
                    break;
                case eBar:
                    lastClicked_3 = swipeViewHolder.barIconView;
                    lastClickedIconId_3 = R.drawable.theme_light_gray_bar_on;
                    break;
                case eDigital:
                    lastClicked_3 = swipeViewHolder.digitalIconView;
                    lastClickedIconId_3 = R.drawable.theme_light_gray_digital_on;
                    break;
                case eSquare:
                    lastClicked_3 = swipeViewHolder.squareIconView;
                    lastClickedIconId_3 = R.drawable.theme_light_gray_square_on;
                    break;
            }
        }
        else if (rvId == R.id.recycler_view_layout_4) {
            // Follows the same pattern as the second list: the icon picked by index is recorded
            // in lastClicked_4.
            switch (lastClickedIconId_4) {
                // As in the second list, these assignments are replaced by the switch below for
                // each of the four meter types.
                case R.drawable.theme_light_gray_analog_on:
                    lastClicked_4.setBackgroundResource(R.drawable.theme_light_gray_analog_off);
                    lastClicked_4 = swipeViewHolder.analogIconView;
                    lastClickedIconId_4 = R.drawable.theme_light_gray_analog_on;
                    break;
                case R.drawable.theme_light_gray_bar_on:
                    lastClicked_4.setBackgroundResource(R.drawable.theme_light_gray_bar_off);
                    break;
                case R.drawable.theme_light_gray_digital_on:
                    lastClicked_4.setBackgroundResource(R.drawable.theme_light_gray_digital_off);
                    break;
                case R.drawable.theme_light_gray_square_on:
                    lastClicked_4.setBackgroundResource(R.drawable.theme_light_gray_square_off);
                    break;
            }
            switch (meterType) {
                case eAnalog:
                    lastClicked_4 = swipeViewHolder.analogIconView;
                    lastClickedIconId_4 = R.drawable.theme_light_gray_analog_on;
                    break;
                case eBar:
                    lastClicked_4 = swipeViewHolder.barIconView;
                    lastClickedIconId_4 = R.drawable.theme_light_gray_bar_on;
                    break;
                case eDigital:
                    lastClicked_4 = swipeViewHolder.digitalIconView;
                    lastClickedIconId_4 = R.drawable.theme_light_gray_digital_on;
                    break;
                case eSquare:
                    lastClicked_4 = swipeViewHolder.squareIconView;
                    lastClickedIconId_4 = R.drawable.theme_light_gray_square_on;
                    break;
            }
        }
    }
}
