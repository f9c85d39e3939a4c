/*
 * Shows the active workbook's video paths in a RecyclerView gallery and keeps that list in step as
 * videos are added or removed. onCreateView reads the active workbook, takes its videoPaths list
 * and works out whether the user counts as author; setupAdapter then builds the adapter from those
 * values. An observer, registered in onCreate and unregistered in onDestroy, handles
 * RemoveWorkbookVideoNotification. Both the observer and addVideo edit videoPaths, write it back
 * to the workbook and refresh the gallery adapter, so both need onCreateView to have run.
 */
package fourier.milab.ui.workbook.fragment.setup;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.workbook.activity.viewer.adapter.MiLABXVideoAdapter;
import fourier.milab.ui.workbook.activity.viewer.adapter.MiLABXVideoSnap;
import fourier.milab.ui.workbook.activity.viewer.adapter.MiLABXVideoSnapAdapter;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * A fragment representing a list of Items.
 */
public class MiLABXVideoRecyclerViewFragment extends Fragment {

    public RecyclerView layout_VideoGallery;

    /**
     * Stays WS_UNKNOWN unless onCreateView finds an active workbook.
     */
    MiLABXDBHandler.Workbook.EnumWorkbookState status = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN;

    MiLABXDBHandler.Workbook activeWorkbook;

    /**
     * Starts empty and, when a workbook is active, is pointed at the workbook's own videoPaths
     * list, so edits here act on that same list.
     */
    List<String> videoPaths = new ArrayList<String>();
    /**
     * Passed to whichever adapter is built; it stays false for guests, for review workbooks and
     * when no workbook is active.
     */
    boolean isAuthor = false;

    public static MiLABXVideoRecyclerViewFragment newInstance() {
        MiLABXVideoRecyclerViewFragment fragment = new MiLABXVideoRecyclerViewFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MiLABXVideoRecyclerViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(
                MiLABXDataManager.Notifications.RemoveWorkbookVideoNotification.toString(),
                mObserver_RemoveWorkbookVideoNotification);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(
                MiLABXDataManager.Notifications.RemoveWorkbookVideoNotification.toString(),
                mObserver_RemoveWorkbookVideoNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_milabx_video_recycler_view, container, false);

        layout_VideoGallery = view.findViewById(R.id.layout_VideoGallery);


        activeWorkbook = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook();
        if (activeWorkbook != null) {
            status = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().state;
            videoPaths = activeWorkbook.videoPaths;

            // A user counts as author only when the workbook is not for review and the login is
            // not a guest, and then either the server user ID matches author_id or the state is
            // WS_UNKNOWN or WS_SAVED_LOCAL.
            if (activeWorkbook.for_review == 0 && !MiLABXSharedPreferences.getLoginAsGuest(getActivity())) {
                // Maps the local logged-in user ID to the server ID, which is then compared as a
                // string; author_id "42" and server ID 42 give true.
                int user_id_server = MiLABXDataHandler.Database.getUserIdOnServer((int) MiLABXDataHandler.Database.getCurrentLoggedInUserId());
                isAuthor = activeWorkbook.author_id.compareTo(String.valueOf(user_id_server)) == 0
                        || activeWorkbook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN
                        || activeWorkbook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL;
            }
            else
                isAuthor = false;
        }

        // Both orientations pass true, so the gallery gets the one-column grid either way.
        int ot = getResources().getConfiguration().orientation;
        if (ot == Configuration.ORIENTATION_LANDSCAPE) {
            setupAdapter(true);
        } else {
            setupAdapter(true);
        }

        return view;
    }

    /**
     * Sets up the layout manager and adapter of the video gallery
     * @param vertAlign: if uses Vertical alignment
     */
    private void setupAdapter(boolean vertAlign) {

        if (vertAlign) {
            // A span count of 1 makes the grid a single vertical column.
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);

            layout_VideoGallery.setLayoutManager(mLayoutManager);

            MiLABXVideoAdapter videoAdapter = new MiLABXVideoAdapter(true, true, videoPaths, false, isAuthor);
            layout_VideoGallery.setAdapter(videoAdapter);
        } else {
            layout_VideoGallery.setLayoutManager(new LinearLayoutManager(getActivity()));
            layout_VideoGallery.setHasFixedSize(true);

            // Wraps all paths in one centred snap group inside the snap adapter.
            MiLABXVideoSnapAdapter adapter = new MiLABXVideoSnapAdapter(isAuthor);
            adapter.addSnap(new MiLABXVideoSnap(Gravity.CENTER, "", false, videoPaths));
            layout_VideoGallery.setAdapter(adapter);
        }
    }

    // Handle Removing Video From Workbook Feed
    private Observer mObserver_RemoveWorkbookVideoNotification = (o, arg) -> {
        // arg carries the removed video's path as a String. Null notifications, and those that
        // arrive before the view has a workbook, are ignored.
        if (arg == null || activeWorkbook == null) return;

        // Videos are looked up only in the first setup; with no setups the notification is
        // ignored.
        MiLABXDBHandler.WorkbookSetup firstSetup;
        firstSetup = (activeWorkbook.setups.size() != 0)
                ? MiLABXWorkbookBuilder.getInstance().getActiveWorkbook().setups.get(0) : null;
        if (firstSetup != null) {
            // remove local video from adapter
            MiLABXDBHandler.WorkbookVideo removeVideo = null;
            List<MiLABXDBHandler.WorkbookVideo> videoList = firstSetup.getVideos();
            String videoPath = (String) arg;
            // compareTo returning 0 means an exact string match, and the loop stops at the first
            // video that matches.
            for (MiLABXDBHandler.WorkbookVideo video : videoList) {
                if (video.path.compareTo(videoPath) == 0) {
                    removeVideo = video;
                    break;
                }
            }

            // The path is removed from this fragment's list, from the workbook and from the
            // setup's video list, so the gallery and the stored data agree.
            if (removeVideo != null) {
                // remove(Object) drops only the first matching path.
                videoPaths.remove(removeVideo.path);
                activeWorkbook.videoPaths = videoPaths;
                videoList.remove(removeVideo);
                layout_VideoGallery.getAdapter().notifyDataSetChanged();
            }
        }

    };

    /**
     * Duplicate paths are rejected with an alert, so each path appears at most once in videoPaths
     * after additions made here.
     */
    public void addVideo(String videoPath) {
        if (videoPaths.contains(videoPath)) {
            Dialog dialog1 = DialogUtils.createAlertWithOneButton(getActivity(), getString(R.string.app_name), getString(R.string.common_app_video_exist_mesage), getString(R.string.common_close), null);
            // The dialog helper may return null, and show is skipped when the dialog is already
            // showing.
            if (dialog1 != null) {
                if (!dialog1.isShowing())
                    dialog1.show();
            }
        }
        else {
            videoPaths.add(videoPath);
            // With no active workbook the new path is kept only in this fragment's list.
            if (activeWorkbook != null)
                activeWorkbook.videoPaths = videoPaths;
            // Needs the adapter set by onCreateView, so this must not be called before the view
            // exists.
            layout_VideoGallery.getAdapter().notifyDataSetChanged();
        }
    }
}
