/*
 * Shows a list of titled sections, each holding its own inner RecyclerView of workbook cards.
 * Sections are MiLABXWorkbookSnap objects added with addSnap and matched by exact text in
 * updateSnap and containsSnap, and each section's id is its view type. Binding a section sets its
 * title and tag, its padding, and a layout manager and snap helper chosen from the section's
 * gravity. It also sets a fresh MiLABXWorkbookAdapter over the section's apps, whose layout flags
 * follow from that same gravity. The methods that change the section list do not notify the
 * RecyclerView, so callers must do so after addSnap, clear or updateSnap.
 */
package fourier.milab.ui.workbook.fragment.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import fourier.libui.pagersnap.GravityPagerSnapHelper;
import fourier.libui.pagersnap.GravitySnapHelper;
import fourier.milab.ui.R;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents an implementation of a recycler view adapter class(recycler view within a recycler view)
 */
public class MiLABXWorkbookSnapAdapter extends RecyclerView.Adapter<MiLABXWorkbookSnapAdapter.ViewHolder> implements GravitySnapHelper.SnapListener {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView snapTextView;
        public RecyclerView recyclerView;
        public MiLABXWorkbookSnap snap;

        public ViewHolder(View itemView)
        {
            super(itemView);
            snapTextView = itemView.findViewById(R.id.snapTextView);
            recyclerView = itemView.findViewById(R.id.recyclerView);
        }

        public void bind(MiLABXWorkbookSnap snap)
        {
            this.snap = snap;
            snapTextView.setText(snap.getText());
            // Tags the row view with the snap id as text, e.g. "7" for id 7.
            itemView.setTag(String.valueOf(snap.getId()));
        }

        @Override
        public void onClick(View v)
        {
            // Acts only when the inner list uses a GravitySnapHelper and a LinearLayoutManager;
            // otherwise the click does nothing.
            RecyclerView.OnFlingListener listener = this.recyclerView.getOnFlingListener();
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

            if(listener instanceof GravitySnapHelper && layoutManager instanceof LinearLayoutManager)
            {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                int position;

                // START gravity measures from the first fully visible item and any other gravity
                // from the last. The list then smooth-scrolls to the next index, e.g. a first
                // fully visible item at 2 scrolls to 3.
                if(snap.getGravity() == Gravity.START)
                {
                    position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                }
                else
                {
                    position = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }

                // NO_POSITION means no item is fully visible, in which case nothing scrolls.
                if(position != RecyclerView.NO_POSITION)
                {
                    ((GravitySnapHelper) listener).smoothScrollToPosition(position + 1);
                }
            }
        }
    }

    /**
     * Written in onBindViewHolder under the snap text and read in onCreateViewHolder under the
     * view type written as a decimal string.
     */
    HashMap<String,ViewHolder> viewHolderHashMap = new HashMap<>();
    private final ArrayList<MiLABXWorkbookSnap> snaps;
    private MiLABXWorkbookViewHolder.WorkbookFragmentType mFragmentType;

    public MiLABXWorkbookSnapAdapter(MiLABXWorkbookViewHolder.WorkbookFragmentType workbookFragmentType)
    {
        super();
        snaps = new ArrayList<MiLABXWorkbookSnap>();
        mFragmentType=workbookFragmentType;
    }

    public void addSnap(MiLABXWorkbookSnap snap)
    {
        snaps.add(snap);
    }

    public void clear()
    {
        snaps.clear();
    }

    /**
     * Replaces the apps of every section whose text equals the given text exactly, case included.
     * A null text throws NullPointerException.
     */
    public void updateSnap(String text,List<MiLABXDBHandler.Activity> apps)
    {

        for(int i = 0; i < snaps.size(); i++)
        {
            MiLABXWorkbookSnap snap = snaps.get(i);

            if(text.compareTo(snap.getText()) == 0)
            {
                snap.setApps(apps);
            }
        }
    }

    /**
     * Stops at the first section whose text matches exactly.
     */
    public boolean containsSnap(String text)
    {
        for(MiLABXWorkbookSnap snap : snaps)
            if(text.compareTo(snap.getText()) == 0)
                return true;
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's id becomes its view type, so the RecyclerView pool never hands one
        // section's holder to a section with a different id.
        return snaps.get(position).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A holder is reused only if one is stored under this view type's string; otherwise a new
        // container row is inflated.
        MiLABXWorkbookSnapAdapter.ViewHolder holder = this.viewHolderHashMap.get(String.valueOf(viewType));
        if(holder == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_snap_container, parent, false);
            holder = new MiLABXWorkbookSnapAdapter.ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        MiLABXWorkbookSnap snap = snaps.get(position);
        viewHolder.bind(snap);
        this.viewHolderHashMap.put(viewHolder.snap.getText(), viewHolder);
        int margin = viewHolder.recyclerView.getResources().getDimensionPixelOffset(R.dimen.extra_padding);

        // With padding on, START and END both get the extra_padding margin on left and right,
        // while other gravities keep whatever padding the view already had. With padding off, all
        // padding is reset to zero.
        if(snap.getPadding())
        {
            if(snap.getGravity() == Gravity.START)
            {
                viewHolder.recyclerView.setPadding(margin, 0, margin, 0);
            }
            else if (snap.getGravity() == Gravity.END)
            {
                viewHolder.recyclerView.setPadding(margin, 0, margin, 0);
            }
        }
        else
        {
            viewHolder.recyclerView.setPadding(0, 0, 0, 0);
        }

        // A RecyclerView holds only one fling listener, and a SnapHelper refuses to attach while
        // another one is set. So a recycled row's old helper is detached, or any other fling
        // listener is removed, before a new one is attached below.
        RecyclerView.OnFlingListener oldFlingListener = viewHolder.recyclerView.getOnFlingListener();
        if(oldFlingListener instanceof SnapHelper)
        {
            ((SnapHelper) oldFlingListener).attachToRecyclerView(null);
        }
        else if(oldFlingListener != null)
        {
            viewHolder.recyclerView.setOnFlingListener(null);
        }

        // START and END scroll horizontally, snap to that edge and report snaps to onSnap.
        if(snap.getGravity() == Gravity.START || snap.getGravity() == Gravity.END)
        {
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            new GravitySnapHelper(snap.getGravity(), false, this).attachToRecyclerView(viewHolder.recyclerView);
        }
        else if(snap.getGravity() == Gravity.CENTER_VERTICAL || snap.getGravity() == Gravity.CENTER_HORIZONTAL)
        {
            // CENTER_VERTICAL stays vertical and CENTER_HORIZONTAL switches to horizontal; both
            // snap to the item nearest the center.
            int orientation = LinearLayoutManager.VERTICAL;

            if(snap.getGravity() == Gravity.CENTER_HORIZONTAL)
                orientation = LinearLayoutManager.HORIZONTAL;
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(), orientation, false));
            new LinearSnapHelper().attachToRecyclerView(viewHolder.recyclerView);
        }
        else if(snap.getGravity() == Gravity.CENTER)
        {
            // CENTER scrolls horizontally, with nested scrolling turned off.
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            viewHolder.recyclerView.setNestedScrollingEnabled(false);
            if(!(snap instanceof MiLABXWorkbookSnap))
            {
                new GravityPagerSnapHelper(Gravity.START).attachToRecyclerView(viewHolder.recyclerView);
            }
        }
        else {
            // Any other gravity gets a default vertical layout and a GravitySnapHelper for that
            // gravity.
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext()));
            new GravitySnapHelper(snap.getGravity()).attachToRecyclerView(viewHolder.recyclerView);
        }

        // The flags derive from gravity: horizontal for START, END or CENTER_HORIZONTAL, and pager
        // for CENTER. For example, CENTER gives horizontal=false and pager=true, so the cards use
        // adapter_pager with the snap card background. Edit mode is passed as true, so every bind
        // sets the builder's shared edit flag to true, and each bind creates a new inner adapter.
        RecyclerView.Adapter adapter= new MiLABXWorkbookAdapter(true, snap.getGravity() == Gravity.START || snap.getGravity() == Gravity.END || snap.getGravity() == Gravity.CENTER_HORIZONTAL, snap.getGravity() == Gravity.CENTER, snap.getApps(), true, false, mFragmentType);
        viewHolder.recyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount()
    {
        return snaps.size();
    }

    @Override
    public void onSnap(int position) {

    }
}
