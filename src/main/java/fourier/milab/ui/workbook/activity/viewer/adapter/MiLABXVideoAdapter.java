/*
 * Binds a list of video file paths to video cards in a RecyclerView, pairing each path with a
 * WorkbookVideo record from the active workbook's first setup. onCreateViewHolder inflates each
 * card with an edit flag worked out from the login and from workbook ownership. onBindViewHolder
 * looks up the record by file name, and when none matches it creates one and registers it in the
 * workbook before handing it to the holder. Binding therefore changes the shared active workbook,
 * so getActiveWorkbook must return a workbook before any card is bound.
 */
package fourier.milab.ui.workbook.activity.viewer.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.utils.StringUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.util.HashMap;
import java.util.List;

public class MiLABXVideoAdapter extends RecyclerView.Adapter<MiLABXVideoViewHolder> {
    private static final String TAG = MiLABXVideoAdapter.class.getSimpleName();
    private boolean mHorizontal = false;
    /**
     * These are the paths shown, one card per entry; getItemCount and onBindViewHolder index this
     * list directly.
     */
    private List<String> mApps = null;
    private boolean mPager = false;
    private boolean mFromSnap = false;
    private boolean mCanDelete = false;
    private static HashMap<String, Bitmap> mBitmapCache = new HashMap<>();

    public MiLABXVideoAdapter(boolean horizontal, boolean pager, List<String> apps, boolean fromSnap, boolean author) {
        super();
        this.mHorizontal = horizontal;
        this.mApps = apps;
        this.mPager = pager;
        this.mFromSnap = fromSnap;
    }

    @Override
    public void onViewAttachedToWindow(MiLABXVideoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(MiLABXVideoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @NonNull
    @Override
    public MiLABXVideoViewHolder onCreateViewHolder(
            @NonNull final ViewGroup parent, int viewType) {
        MiLABXVideoViewHolder holder = null;
        // Guests get the author flag set to true without any workbook lookup.
        if ( MiLABXSharedPreferences.getLoginAsGuest(parent.getContext()) ) {
            holder = new MiLABXVideoViewHolder(
                    parent.getContext(),
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adapter_pager_video, parent, false),
                    true);
        }
        else {
            // The local user id is mapped to its server id, which is compared as text with the
            // workbook's author_id, so server id 42 matches author_id "42". A workbook in state
            // WS_UNKNOWN or WS_SAVED_LOCAL also counts as own content, whoever authored it.
            long _cuserid = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
            int userid = MiLABXDataHandler.Database.getUserIdOnServer((int) _cuserid);
            boolean ownContent =
                    MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().author_id.compareTo(String.valueOf(userid)) == 0 ||
                            MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN || MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL;
            holder =
                    new MiLABXVideoViewHolder(
                            parent.getContext(),
                            LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adapter_pager_video, parent, false),
                            ownContent);
        }
        holder.view_Content.setBackgroundResource(R.drawable.mlx_card_background);
        return holder;
    }

    @Override
    public void onBindViewHolder(MiLABXVideoViewHolder holder, final int position) {
        String app = mApps.get(position);
        String fileName = StringUtils.extractFileName(app);
        String ext = StringUtils.fileExt(app);

        // A path with no extractable file name gets no record, and the holder keeps whatever video
        // it was last bound to.
        if (fileName == null || fileName.isEmpty()) return;
        // Only the first setup is searched; an empty setups list leaves workbookSetup null.
        MiLABXDBHandler.WorkbookSetup workbookSetup = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().setups.size() != 0 ?
                MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().setups.get(0) : null;
        MiLABXDBHandler.WorkbookVideo matchedVideo = null;
        if(workbookSetup != null) {
            // Records are matched by extracted file name, not full path, and the loop does not
            // stop at a hit, so when several records share a name the last one is kept.
            for (MiLABXDBHandler.WorkbookVideo workbookVideo : workbookSetup.getVideos()) {
                if (workbookVideo.file != null && StringUtils.extractFileName(workbookVideo.file).compareTo(fileName) == 0) {
                    matchedVideo = workbookVideo;
                    holder.setWorkbookVideo(workbookVideo);
                }
            }
        }
        // When no record matches, a new one is built from the path, with file set to the extracted
        // name and extension joined by a dot.
        if (matchedVideo == null){
            MiLABXDBHandler.WorkbookVideo workbookVideo = new MiLABXDBHandler.WorkbookVideo();
            workbookVideo.path = app;
            workbookVideo.file = fileName + "." + ext;
            // The new record is registered so that later binds of the same path find it instead of
            // creating another one.
            if (workbookSetup != null)
                MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().setups.get(0).addVideo(workbookVideo);
            else if (workbookSetup == null){
                // With no setup yet, a new one is created with bit 0 of view_types set and added
                // through the builder, which is given the application resources.
                workbookSetup = new MiLABXDBHandler.WorkbookSetup();
                workbookSetup.view_types |= 1;
                workbookSetup.addVideo(workbookVideo);
                MiLABXWorkbookBuilder.getInstance().addSetup(MiLABXApplication.sharedInstance().getApplicationContext().getResources(), workbookSetup);
            }
            holder.setWorkbookVideo(workbookVideo);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

}
