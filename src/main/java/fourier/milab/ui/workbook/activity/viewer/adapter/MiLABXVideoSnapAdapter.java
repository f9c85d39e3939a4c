/*
 * Shows a list of snap rows or columns, each holding its own nested RecyclerView of video cards.
 * Each MiLABXVideoSnap added through addSnap supplies a gravity, a padding flag and a list of
 * paths. The gravity picks the container layout, the scroll direction and the snap helper, and
 * onBindViewHolder fills the nested list with a new MiLABXVideoAdapter. addSnap does not notify
 * the adapter, so snaps should be added before it is attached.
 */
package fourier.milab.ui.workbook.activity.viewer.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import fourier.libui.pagersnap.GravityPagerSnapHelper;
import fourier.libui.pagersnap.GravitySnapHelper;
import fourier.milab.ui.R;

import java.util.ArrayList;

public class MiLABXVideoSnapAdapter extends RecyclerView.Adapter<MiLABXVideoSnapAdapter.ViewHolder> implements GravitySnapHelper.SnapListener {
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    /**
     * These are the snap definitions in display order, one outer item per entry.
     */
    private ArrayList<MiLABXVideoSnap> snaps = new ArrayList<>();
    /**
     * This flag is passed unchanged to every nested MiLABXVideoAdapter.
     */
    private boolean mIsAuthor = false;

    public MiLABXVideoSnapAdapter(boolean author) {
        mIsAuthor = author;
    }

    public void addSnap(MiLABXVideoSnap snap) {
        snaps.add(snap);
    }

    @Override
    public int getItemViewType(int position) {
        int gravity = snaps.get(position).getGravity();

        // TOP, BOTTOM and CENTER_VERTICAL use the vertical container layout; every other gravity,
        // including START, END and CENTER, uses the horizontal one.
        if (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
            return VERTICAL;
        }
        return HORIZONTAL;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == VERTICAL) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_snap_vertical_container, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_snap_container, parent, false);

        }
        view.setBackgroundResource(android.R.color.transparent);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.bind(snaps.get(i));

        MiLABXVideoSnap snap = snaps.get(i);
        // The extra_padding dimension, in pixels, is applied on the left and right only when the
        // snap asks for padding and its gravity is START or END.
        int extra = viewHolder.recyclerView.getResources().getDimensionPixelOffset(R.dimen.extra_padding);

        if (snap.getPadding()) {
            if (snap.getGravity() == Gravity.START) {
                viewHolder.recyclerView.setPadding(extra, 0, extra, 0);
            } else if (snap.getGravity() == Gravity.END) {
                viewHolder.recyclerView.setPadding(extra, 0, extra, 0);
            }
        } else {
            viewHolder.recyclerView.setPadding(0, 0, 0, 0);
        }

        // A RecyclerView holds only one OnFlingListener, and SnapHelper.attachToRecyclerView
        // throws if one is already set. For that reason a recycled holder's previous helper is
        // detached, and the listener cleared, before a new helper is attached below.
        RecyclerView.OnFlingListener oldHelper = viewHolder.recyclerView.getOnFlingListener();
        if (oldHelper instanceof SnapHelper) {
            ((SnapHelper) oldHelper).attachToRecyclerView(null);
        }
        viewHolder.recyclerView.setOnFlingListener(null);

        // START and END give a horizontal list whose GravitySnapHelper reports snaps back to this
        // adapter's onSnap.
        if (snap.getGravity() == Gravity.START || snap.getGravity() == Gravity.END) {
            // Horizontal rows.
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
            GravitySnapHelper helper = new GravitySnapHelper(snap.getGravity(), false, this);
            helper.attachToRecyclerView(viewHolder.recyclerView);
        } else if (snap.getGravity() == Gravity.CENTER_VERTICAL || snap.getGravity() == Gravity.CENTER_HORIZONTAL) {
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(),
                    snap.getGravity() == Gravity.CENTER_HORIZONTAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false));
            LinearSnapHelper helper = new LinearSnapHelper();
            helper.attachToRecyclerView(viewHolder.recyclerView);
        } else if (snap.getGravity() == Gravity.CENTER) {
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
            GravityPagerSnapHelper helper = new GravityPagerSnapHelper(Gravity.START);
            helper.attachToRecyclerView(viewHolder.recyclerView);
        } else {
            // Vertical columns.
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext()));
            // Every gravity not handled above, such as TOP or BOTTOM, gets GravitySnapHelper
            // without a snap listener.
            GravitySnapHelper helper = new GravitySnapHelper(snap.getGravity());
            helper.attachToRecyclerView(viewHolder.recyclerView);
        }
        RecyclerView.Adapter adapter = null;

        // A fresh nested adapter is created on every bind. Its horizontal flag is true for START,
        // END and CENTER_HORIZONTAL, pager is true only for CENTER, and fromSnap is always true
        // here.
        adapter = new MiLABXVideoAdapter(snap.getGravity() == Gravity.START || snap.getGravity() == Gravity.END || snap.getGravity() == Gravity.CENTER_HORIZONTAL, snap.getGravity() == Gravity.CENTER, snap.getApps(), true, mIsAuthor);
        viewHolder.recyclerView.setAdapter(adapter);

    }

    @Override
    public int getItemCount() {
        return snaps.size();
    }

    /**
     * Snap callbacks from GravitySnapHelper arrive here and are ignored.
     */
    @Override
    public void onSnap(int position) {
    }

    /**
     * Holds the snap's label and its nested list; the label is hidden both at creation and on
     * every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView snapTextView;
        public RecyclerView recyclerView;
        private MiLABXVideoSnap snap;

        /**
         * Stores the snap for onClick and sets the label text, although the label stays hidden.
         */
        public void bind(MiLABXVideoSnap snap) {
            this.snap = snap;
            snapTextView.setText(snap.getText());
            snapTextView.setVisibility(View.GONE);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            snapTextView = (TextView) itemView.findViewById(R.id.snapTextView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            snapTextView.setVisibility(View.GONE);
        }


        /**
         * Advances the list by one item, counting from the first fully visible item for START
         * gravity and from the last one otherwise; with START and items 2 to 4 fully visible, it
         * scrolls to 3. Only lists driven by a GravitySnapHelper and a LinearLayoutManager
         * respond, and nothing happens when no item is fully visible.
         */
        @Override
        public void onClick(View v) {
            RecyclerView.OnFlingListener onFlingListener = recyclerView.getOnFlingListener();
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (onFlingListener instanceof GravitySnapHelper) {
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                    int position;
                    if (snap.getGravity() == Gravity.START) {
                        position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    } else {
                        position = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    }

                    if (position != RecyclerView.NO_POSITION) {
                        GravitySnapHelper gravitySnapHelper = (GravitySnapHelper) onFlingListener;
                        gravitySnapHelper.smoothScrollToPosition(position + 1);
                    }
                }
            }
        }
    }
}
