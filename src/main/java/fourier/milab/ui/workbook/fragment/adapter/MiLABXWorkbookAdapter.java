/*
 * Feeds a list of workbook activities into a RecyclerView and picks one of three card layouts from
 * the pager and horizontal flags given at construction. Each item's recordId doubles as its view
 * type, so onCreateViewHolder can map a view type back to its activity through getAppByItemType.
 * It then first tries a holder cached in the static map under that activity's id. The constructor
 * also writes the edit-enabled flag into the shared MiLABXWorkbookBuilder singleton, and
 * cleanStaticMemory empties the static caches that outlive any one adapter.
 */
package fourier.milab.ui.workbook.fragment.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler.Activity;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler.Workbook;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.util.HashMap;
import java.util.List;

/**
 * This implementation of a recycler adapter creates the view holder and binds the view with the activity model(workbook) data.
 */
public class MiLABXWorkbookAdapter extends RecyclerView.Adapter<MiLABXWorkbookViewHolder> {
    private final List<Activity> mApps;
    private final boolean mPager;
    private final boolean mHorizontal;
    private final boolean mFromSnap;
    private final boolean mFromInReview;
    /**
     * Static, so it is shared across all instances of this adapter, and it is keyed by activity id
     * rather than by position.
     */
    static final HashMap<String, MiLABXWorkbookViewHolder> mViewHolderHashMap = new HashMap<>();
    private static final String TAG = "MiLABXWorkbookAdapter";
    MiLABXWorkbookViewHolder.WorkbookFragmentType mFragmentType;

    public MiLABXWorkbookAdapter(boolean isWorkbookEditEnabled, boolean horizontal, boolean pager, List<Activity> apps, boolean fromSnap, boolean fromInReview, MiLABXWorkbookViewHolder.WorkbookFragmentType workbookFragmentType) {
        mHorizontal = horizontal;
        mApps = apps;
        mPager = pager;
        mFromSnap = fromSnap;
        mFromInReview = fromInReview;
        mFragmentType = workbookFragmentType;
        // Stored on the singleton rather than on this adapter, so building another adapter
        // overwrites the value this one set.
        MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled = isWorkbookEditEnabled;
    }

    /**
     * Cleans the image's and viewholder's static memory
     */
    public static void cleanStaticMemory() {
        MiLABXWorkbookViewHolder.imageCache.clear();
        mViewHolderHashMap.clear();
    }

    public void onViewAttachedToWindow(@NonNull MiLABXWorkbookViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    public void onViewDetachedFromWindow(@NonNull MiLABXWorkbookViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @NonNull
    @Override
    public MiLABXWorkbookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MiLABXWorkbookViewHolder holder = null;
        Activity activity = this.getAppByItemType(viewType);
        // A view type with no matching activity skips the cache and always leads to a new holder.
        if (activity != null)
            holder = mViewHolderHashMap.get(activity.id);
        // A cached holder is returned as is, without the layout and background choices below, so
        // it keeps whatever it was built with.
        if (holder == null) {
            // Pager mode takes precedence over the horizontal flag. For example, pager=true with
            // horizontal=true inflates adapter_pager, and the snap flag then picks the item card
            // background instead of the plain card.
            if (mPager) {
                holder = new MiLABXWorkbookViewHolder(parent.getContext(),
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_pager, parent, false), mFromInReview, mFragmentType);
                if (mFromSnap) holder.view_Content.setBackgroundResource(R.drawable.mlx_card_background_item);
                else holder.view_Content.setBackgroundResource(R.drawable.mlx_card_background);
            } else {
                if (mHorizontal) {
                    holder = new MiLABXWorkbookViewHolder(parent.getContext(),
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter, parent, false), mFromInReview, mFragmentType);
                } else {
                    holder = new MiLABXWorkbookViewHolder(parent.getContext(),
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_vertical, parent, false), mFromInReview, mFragmentType);
                }
                holder.view_Content.setBackgroundResource(R.drawable.mlx_card_background);
            }
            holder.fromSnap = mFromSnap;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MiLABXWorkbookViewHolder holder, int position) {
        // The cast requires every item in the list to be a Workbook; any other Activity subtype
        // throws ClassCastException here.
        Activity workbook = mApps.get(position);
        holder.setWorkbook((Workbook) workbook);
    }

    /**
     * Scans the whole list and keeps the last match, so if two items share a recordId the later
     * one wins. It returns null when none match.
     */
    Workbook getAppByItemType(int type) {
        Workbook result = null;
        for (Activity app : mApps)
            if (app.recordId == type)
                result = (Workbook) app;
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Items with equal recordId get the same view type and can therefore be given each other's
        // holders.
        return mApps.get(position).recordId;
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }


}
