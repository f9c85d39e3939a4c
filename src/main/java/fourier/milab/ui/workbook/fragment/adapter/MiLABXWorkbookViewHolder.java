/*
 * Binds one workbook card in a RecyclerView and runs the actions a user can start from it.
 * setWorkbook fills the name and status label, then either loads the icon from local storage or
 * asks the shared MiLABXDownloadManager for the package state, which can start downloads with this
 * holder as listener. Download callbacks are matched by workbook id and moved to the UI thread,
 * where they drive the progress views and finish any open or edit that waited for files. The info
 * dialog's buttons open, edit, install or remove the workbook through background tasks and
 * app-wide notifications, and decoded icons go into a static cache that all cards share.
 */
package fourier.milab.ui.workbook.fragment.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumSensors;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fourier.milab.ui.MiLABXAppGlobals;
import fourier.milab.ui.MiLABXDeleteWorkbookTask;
import fourier.milab.ui.MiLABXSetWorkbookDownloadTask;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.MiLABXWorkbookLoadTask;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;
import fourier.milab.ui.workbook.model.download.EnumDownloadFileState;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Download callbacks carry a workbook id and are acted on only when it matches the bound workbook,
 * because a recycled card can be rebound to a different one. Several methods cast context to
 * MiLABXWorkbookMainActivity, so the holder must be built with that activity as its context.
 */
public class MiLABXWorkbookViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener, MiLABXDownloadManager.IMiLABXDownloadListener {
    private static final String TAG = "___DEBUG___";
    /**
     * Switches to the snap rules: handleOnClick accepts a present icon as a present package, and
     * the remove branch of the info dialog builds its buttons from the workgroup id and state.
     */
    boolean fromSnap;
    /**
     * Sent as the map value in open and edit notifications. Together with the REVIEWER fragment
     * type, it makes the info dialog's main action open the editor.
     */
    boolean mFromInReviewFragment = false;
    /**
     * Set by setWorkbook and read by nearly every method and callback when it runs, not when it
     * was scheduled. After a rebind, late callbacks act on the new workbook; only the icon decode
     * compares ids first.
     */
    public MiLABXDBHandler.Workbook workbookInfo;

    public TextView textView_Warning;
    public ProgressBar progressBar_Wait;

    Context context;

    View view_Content = null;
    ProgressBar progressBar_Download;
    ImageView imageView_Default;
    ImageView imageView_Pending;
    ImageButton imageButton_Info;
    View downloadProgressContainer;
    TextView textView_Name;
    TextView textView_Status;
    View layout_ClickableArea;

    /**
     * Deferred edit: set when edit is asked before the package is complete. onDownloadEnd clears
     * it and opens the editor once checkIfAllDownloaded passes.
     */
    boolean needToEditWorkbook = false;
    /**
     * Non-null exactly while the info dialog is open, so a second tap cannot open another one. The
     * dismiss listener and the dialog's own buttons set it back to null.
     */
    Dialog dialog_activity_info = null;
    /**
     * Deferred open, set by openWorkbookSelected when files are missing. If both flags are set,
     * onDownloadEnd handles the open first and leaves the edit flag for a later download end.
     */
    boolean needToOpenWorkbook = false;

    /**
     * Non-null while a workbook archive is loading. openWorkbook and openEditWorkbook return early
     * while it is set, its callback clears it, and cleanup cancels it.
     */
    private MiLABXWorkbookLoadTask mWorkbookLoadTask = null;
    /**
     * Non-null while the set-download request is running, which allows one request per card at a
     * time.
     */
    private MiLABXSetWorkbookDownloadTask mSetWorkbookDownloadTask = null;

    /**
     * Tells which list the card belongs to. MY_STORE sends the main action to handleOnClick,
     * REVIEWER with the in-review flag opens the editor, and MY_WORKBOOK adds a remove button to
     * the info dialog.
     */
    WorkbookFragmentType mFragmentType;
    public enum WorkbookFragmentType{
        MY_STORE,
        MY_WORKBOOK,
        REVIEWER,
        NONE
    }

    /**
     * Looks up every child view once. Three click targets share one gate: the whole card, the
     * clickable area and the info button. On an app version below VERSION_WORKBOOK_MEASUREMENT, a
     * workbook with an empty sensors list shows the update dialog; otherwise the info dialog
     * opens. The listeners read workbookInfo when clicked, so setWorkbook must run before the
     * first tap.
     */
    MiLABXWorkbookViewHolder(Context context, View view_Content, boolean from_in_review, WorkbookFragmentType type) {
        super(view_Content);
        this.context = context;
        this.view_Content = view_Content;
        view_Content.setOnClickListener(this);
        mFromInReviewFragment = from_in_review;
        mFragmentType = type;

        progressBar_Wait = view_Content.findViewById(R.id.progressBar_WaitDownloadStarted);
        textView_Warning = view_Content.findViewById(R.id.textViewWarning);
        progressBar_Download = view_Content.findViewById(R.id.progressBar);
        downloadProgressContainer = view_Content.findViewById(R.id.downloadProgressContainer);
        imageView_Default = view_Content.findViewById(R.id.imageView_Default);
        imageView_Default.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView_Pending = view_Content.findViewById(R.id.imageView_Pending);
        textView_Name = view_Content.findViewById(R.id.textView_Name);
        textView_Status = view_Content.findViewById(R.id.textView_Status);
        imageButton_Info = view_Content.findViewById(R.id.activity_info);
        layout_ClickableArea = view_Content.findViewById(R.id.layout_ClickableArea);
        // The bar runs from 0 to 100 to match the whole-number percentage that
        // updateDownloadProgress computes.
        progressBar_Download.setMax(100);
        layout_ClickableArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.isVersionLessThan(context, AppUtils.VERSION_WORKBOOK_MEASUREMENT) && workbookInfo.sensors.isEmpty()){
                    showUpdateVersionDialog();
                }else {
                    showActivityInfoDialog(workbookInfo);
                }
            }
        });
        imageButton_Info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.isVersionLessThan(context, AppUtils.VERSION_WORKBOOK_MEASUREMENT) && workbookInfo.sensors.isEmpty()){
                    showUpdateVersionDialog();
                }else {
                    showActivityInfoDialog(workbookInfo);
                }
            }
        });
    }

    /**
     * Static, so every card shares it, keyed by workbook id. loadWBImage and the decode thread's
     * main-thread step add entries, and removeBitmapForWorkbook drops one so the next bind decodes
     * that icon file again.
     */
    static HashMap<String, Bitmap> imageCache = new HashMap<>();
    public static void removeBitmapForWorkbook(String id){
        imageCache.remove(id);
    }

    /**
     * Handles the set-download task result on its callback. handleResponseError decides success
     * using the current user id: a signed-in user (id above 0) counts many server errors as
     * success. For example, NOT_FOUND with id 7 returns true, while with id -1 it shows a toast
     * and returns false. Success shows the installed dialog; failure shows the failed-to-install
     * message.
     */
    private void handleSendSetDownloadResult(MiLABXServerErrors errors) {
        long user_id = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
        if(handleResponseError(context, errors, user_id)){
            Dialog dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.app_success_to_install_workbook),context.getString(R.string.common_close), new CustomDialog.DialogListener() {
                @Override
                public void onPositiveButton() {

                }

                @Override
                public void onNegativeButton() {
                    // The record is marked WS_APPROVED_AND_DOWNLOADED and ForceLoginNotification
                    // is posted with the workbook only from this callback; onPositiveButton does
                    // nothing.
                    int activity_id = workbookInfo.recordId;
                    MiLABXDataHandler.Database.setActivityState(activity_id, MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED.ordinal());
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ForceLoginNotification.toString(), workbookInfo);

                }
            });
            // Every dialog in this class is shown only when the builder returned one and it is not
            // already showing.
            if(dialog!=null && !dialog.isShowing())
                dialog.show();
        }else{

            Dialog dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.app_failed_to_install_workbook),context.getString(R.string.common_close), null);
            if(dialog!=null && !dialog.isShowing())
                dialog.show();
        }

    }

    /**
     * Used while an archive loads: only the wait spinner is visible. handleEndLoading reverses it
     * and shows the icon again.
     */
    void handleStartLoading(){
        progressBar_Wait.setVisibility(View.VISIBLE);
        textView_Warning.setVisibility(View.INVISIBLE);
        downloadProgressContainer.setVisibility(View.INVISIBLE);
        imageView_Default.setVisibility(View.INVISIBLE);
        imageView_Pending.setVisibility(View.INVISIBLE);
    }

    void handleEndLoading(){
        progressBar_Wait.setVisibility(View.INVISIBLE);
        textView_Warning.setVisibility(View.INVISIBLE);
        downloadProgressContainer.setVisibility(View.INVISIBLE);
        imageView_Default.setVisibility(View.VISIBLE);
        imageView_Pending.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels both tasks with interruption and clears the fields, so the one-at-a-time guards
     * accept new work. It also drops the manager's download task for this workbook id, so a
     * workbook must be bound before it is called.
     */
    public void cleanup(){
        if(mWorkbookLoadTask!=null){
            mWorkbookLoadTask.cancel(true);
            mWorkbookLoadTask = null;
        }
        if(mSetWorkbookDownloadTask!=null){
            mSetWorkbookDownloadTask.cancel(true);
            mSetWorkbookDownloadTask = null;
        }

        MiLABXDownloadManager.sharedInstance().destroyDownloadTaskForWorkbook(workbookInfo.id);
    }

    @Override
    public void downloadDidStarted(String workbook_id, AppUtils.EnumStoreFileTypes file_type, int fileSize, int downloadedSize) {
        // compareTo equal to 0 is a plain string equality test; events for any other workbook are
        // ignored.
        if(workbookInfo.id.compareTo(workbook_id) == 0){
            onDownloadStarted(file_type, fileSize,  downloadedSize);
        }
    }

    @Override
    public void downloadDidError(String workbook_id, AppUtils.EnumStoreFileTypes file_type, int fileSize, int downloadedSize) {
        ((MiLABXWorkbookMainActivity) context).runOnUiThread(() -> {
        });
    }

    @Override
    public void downloadDidProgress(String workbook_id, AppUtils.EnumStoreFileTypes file_type, int fileSize, int downloadedSize) {
        if(workbookInfo.id.compareTo(workbook_id) == 0){
            onDownloadProgress(file_type, fileSize,  downloadedSize);
        }
    }

    @Override
    public void downloadDidFinished(String workbook_id, AppUtils.EnumStoreFileTypes file_type, int fileSize, int downloadedSize, boolean is_success) {
        if(workbookInfo.id.compareTo(workbook_id) == 0){
            onDownloadEnd(file_type, fileSize,  downloadedSize, is_success);
        }
    }

    @Override
    public void downloadDidPaused(String workbook_id, AppUtils.EnumStoreFileTypes file_type, int fileSize, int downloadedSize) {
    }

    @Override
    public void downloadDidResumed(String workbook_id, AppUtils.EnumStoreFileTypes file_type, int fileSize, int downloadedSize) {
    }

    /**
     * Picks the status label in order. Installed needs for_review 0 and a downloaded state, then
     * local, then in review (which also catches for_review 1), then install; otherwise the label
     * is empty. For example, for_review 1 with WS_DOWNLOADED fails the first two tests and shows
     * in review.
     */
    public void setWorkbook(MiLABXDBHandler.Workbook workbook){
        workbookInfo = workbook;
        if (workbookInfo.for_review==0 && (workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADED || workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED)) {
            textView_Status.setText(R.string.app_installed);
        } else if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL) {
            textView_Status.setText(R.string.app_local);
        } else if (workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_IN_REVIEW || workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UPLOADED || workbookInfo.for_review==1) {
            textView_Status.setText(R.string.app_inreview);
        }else if (workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED) {
            textView_Status.setText(R.string.app_install);
        } else{
            textView_Status.setText("");
        }

        textView_Name.setText(workbookInfo.name);

        // A locally saved workbook, or any workbook while offline, only shows its stored icon or
        // the placeholder. Otherwise invalidateUI asks the download manager, which may start
        // downloads.
        if (workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL || !SystemUtils.hasInternetConnection(context)) {
            loadWBImage();
            downloadProgressContainer.setVisibility(View.INVISIBLE);
        }else{
            invalidateUI();
        }
    }
    /**
     * Asks the manager for per-file states, letting it start downloads with this holder as
     * listener. It then picks one of three views: the icon when required files exist, the progress
     * bar while downloading, or the wait spinner. It may also promote an unknown state to
     * DOWNLOADING, or persist APPROVED_AND_DOWNLOADED for guests.
     */
    private void invalidateUI(){
        MiLABXDownloadManager.PackageStateResult res = null;
        if(fromSnap){
            res = MiLABXDownloadManager.sharedInstance().checkStateAndDownloadIfNeed(context, workbookInfo, true, this);
        }else {
            res = MiLABXDownloadManager.sharedInstance().checkStateAndDownloadIfNeed(context, workbookInfo, true , this);
        }
        // The spinner starts visible and stays that way unless a later branch finds files present,
        // a download running, or a corrupted file.
        downloadProgressContainer.setVisibility(View.INVISIBLE);
        progressBar_Wait.setVisibility(View.VISIBLE);
        boolean isDownloadingContent = false;
        // An approved, not yet installed workbook only needs its icon, so only the icon counts as
        // downloading. Any other state counts content, icon and all three thumbs.
        if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED){
            isDownloadingContent = res.iconFileState == EnumDownloadFileState.DOWNLOADING;
        }else{
            isDownloadingContent = res.contentFileState == EnumDownloadFileState.DOWNLOADING || res.iconFileState == EnumDownloadFileState.DOWNLOADING
                    || res.thumb1FileState == EnumDownloadFileState.DOWNLOADING  || res.thumb2FileState == EnumDownloadFileState.DOWNLOADING
                    || res.thumb3FileState == EnumDownloadFileState.DOWNLOADING;
        }

        boolean isFileExist = false;
        // For approved or downloaded states, a present icon is enough. Other states need content,
        // icon and the first thumb all FULLY_EXIST; thumbs 2 and 3 are not needed.
        if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED || workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED || workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADED){
            isFileExist = res.iconFileState == EnumDownloadFileState.FULLY_EXIST;
        }else{
            isFileExist = res.contentFileState == EnumDownloadFileState.FULLY_EXIST && res.iconFileState == EnumDownloadFileState.FULLY_EXIST
                    && res.thumb1FileState == EnumDownloadFileState.FULLY_EXIST;
        }

        if(isFileExist){
            imageView_Default.setVisibility(View.VISIBLE);
            progressBar_Wait.setVisibility(View.INVISIBLE);
            // A guest whose files are present and whose state is still unknown is treated as
            // installed, and that state is saved to the database by record id. The label then
            // follows the possibly updated state.
            if(MiLABXSharedPreferences.getLoginAsGuest(context)){
                if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN) {
                    workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED;
                    int workbook_id = workbookInfo.recordId;
                    MiLABXDataHandler.Database.setActivityState(workbook_id, MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED.ordinal());
                }

                textView_Status.setText(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED
                || workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADED ? R.string.app_installed:R.string.app_install);
            }
            downloadProgressContainer.setVisibility(View.INVISIBLE);
            loadWBImage();
        }else{
            // Not all files present but something downloading: show the progress bar. An unknown
            // state becomes DOWNLOADING in memory only.
            if(isDownloadingContent){
                downloadProgressContainer.setVisibility(View.VISIBLE);
                progressBar_Wait.setVisibility(View.INVISIBLE);
                if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN){
                    workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADING;
                }
            }else{
                downloadProgressContainer.setVisibility(View.INVISIBLE);
                // A corrupted content, icon or first thumb hides the spinner. With nothing
                // downloading and nothing corrupted, the spinner stays visible.
                if(res.contentFileState == EnumDownloadFileState.CORRUPTED ||
                        res.iconFileState == EnumDownloadFileState.CORRUPTED ||
                        res.thumb1FileState == EnumDownloadFileState.CORRUPTED){
                    progressBar_Wait.setVisibility(View.INVISIBLE);
                }
            }

            // Even when the package is incomplete, a present icon is shown, taken from the cache
            // or else decoded in the background from <storage>/<workbook
            // folder>/<id>/<icon_name>.png.
            if(res.iconFileState == EnumDownloadFileState.FULLY_EXIST){
                Bitmap bitmap = imageCache.get(workbookInfo.id);
                imageView_Default.setVisibility(View.VISIBLE);

                if(bitmap == null){
                    String wb_folder = AppUtils.geLocalStoragePath(context) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + workbookInfo.id;
                    String icon_path = wb_folder + File.separator + workbookInfo.icon_name + ".png";
                    getImageFromFile(icon_path, imageView_Default);
                }else{
                    imageView_Default.setImageBitmap(bitmap);
                    imageView_Default.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
        }

    }
    /**
     * On a cache miss, it starts a background decode and sets the placeholder at once; the decode
     * replaces it later if the card still shows the same workbook. On a hit, it shows the cached
     * bitmap and stores it again under the same id.
     */
    private void loadWBImage(){
        String wb_folder = AppUtils.geLocalStoragePath(context) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + workbookInfo.id;
        Bitmap bitmap = imageCache.get(workbookInfo.id);
        if(null == bitmap){
            String icon_path = wb_folder + File.separator + workbookInfo.icon_name + ".png";
            getImageFromFile(icon_path, imageView_Default);
        }

        if(null == bitmap){
            imageView_Default.setImageResource(R.drawable.ic_image_not_available);
            imageView_Default.setScaleType(ImageView.ScaleType.FIT_XY);
        }else{
            imageView_Default.setImageBitmap(bitmap);
            imageView_Default.setScaleType(ImageView.ScaleType.FIT_XY);
            imageCache.put(workbookInfo.id, bitmap);
        }
    }
    /**
     * Decodes on a new thread and posts the result to the main looper, because views and the cache
     * are touched only there. The workbook id is captured before the thread starts so the post can
     * detect a rebind.
     */
    private void getImageFromFile(final String path, final ImageView imageView){
        final String workbook_id = workbookInfo.id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = null;
                // With null options the file is decoded at full size. A missing or unreadable file
                // gives null, and then nothing is posted and the view keeps its current image.
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if(bitmap!=null){
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The cache key is the workbook id taken when the decode started. The
                            // view is only updated if the card still shows that workbook.
                            imageCache.put(workbook_id, bitmap);
                            if(workbook_id.equals(workbookInfo.id)){
                                imageView.setImageBitmap(bitmap);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        }).start();
    }

    /**
     * The whole card uses the same version gate as the clickable area and info button set up in
     * the constructor.
     */
    @Override
    public void onClick(View v) {
        if(AppUtils.isVersionLessThan(context, AppUtils.VERSION_WORKBOOK_MEASUREMENT) && workbookInfo.sensors.isEmpty()){
            showUpdateVersionDialog();
        }else {
            showActivityInfoDialog(workbookInfo);
        }
    }

    //********** For Downloading **********//
    public void onDownloadStarted(final AppUtils.EnumStoreFileTypes file_type, final int fileSize, final int downloadedSize){
        ((MiLABXWorkbookMainActivity) context).runOnUiThread(() -> {

            // Runs on the UI thread whatever thread reported the event. Both the progress bar and
            // the wait spinner show until the first progress event hides the spinner.
            downloadProgressContainer.setVisibility(View.VISIBLE);
            progressBar_Wait.setVisibility(View.VISIBLE);
            updateDownloadProgress(false, file_type, fileSize, downloadedSize);
        });
    }
    /**
     * Each progress event shows the bar, hides the spinner and recomputes the percentage.
     */
    public void onDownloadProgress(final AppUtils.EnumStoreFileTypes file_type, final int fileSize, final int downloadedSize){
        ((MiLABXWorkbookMainActivity) context).runOnUiThread(() -> {
            downloadProgressContainer.setVisibility(View.VISIBLE);
            progressBar_Wait.setVisibility(View.INVISIBLE);
            updateDownloadProgress(false,file_type, fileSize, downloadedSize);
        });
    }

    /**
     * Only a successful end refreshes state and may finish a deferred action. Whatever the
     * outcome, the download bar hides once content and icon exist and no thumb is downloading.
     */
    private void onDownloadEnd(final AppUtils.EnumStoreFileTypes file_type, final int fileSize, final int downloadedSize, final boolean isSuccess){

        ((MiLABXWorkbookMainActivity) context).runOnUiThread(() -> {

            if(isSuccess){
                updateUI();
                // A deferred action runs only when the whole package is ready; the flag is cleared
                // first so a later download end does not repeat it.
                if(needToOpenWorkbook && checkIfAllDownloaded()){
                    needToOpenWorkbook = false;
                    openWorkbook();
                }else if(needToEditWorkbook && checkIfAllDownloaded()){
                    needToEditWorkbook = false;
                    openEditWorkbook();
                }
            }
            if(checkIfAllDownloaded())
                progressBar_Download.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Rechecks the package after a download ends and sets the in-memory state. Present content
     * means APPROVED_AND_DOWNLOADED; anything else falls back to APPROVED, and the icon is then
     * shown if it exists. Nothing here writes the state to the database.
     */
    private void updateUI(){

        MiLABXDownloadManager.PackageStateResult result = MiLABXDownloadManager.sharedInstance().checkStateAndDownloadIfNeed(context, workbookInfo, false ,this);

        boolean isDownloadingContent = false;
        if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED){
            isDownloadingContent = result.iconFileState == EnumDownloadFileState.DOWNLOADING;
        }else{
            isDownloadingContent = result.contentFileState == EnumDownloadFileState.DOWNLOADING || result.iconFileState == EnumDownloadFileState.DOWNLOADING
                    || result.thumb1FileState == EnumDownloadFileState.DOWNLOADING  || result.thumb2FileState == EnumDownloadFileState.DOWNLOADING
                    || result.thumb3FileState == EnumDownloadFileState.DOWNLOADING;
        }

        if(isDownloadingContent){
            downloadProgressContainer.setVisibility(View.VISIBLE);
            progressBar_Wait.setVisibility(View.INVISIBLE);
            if(workbookInfo.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN){
                workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADING;
            }
        }else{
            downloadProgressContainer.setVisibility(View.INVISIBLE);
            progressBar_Wait.setVisibility(View.VISIBLE);
            // Present content wins over the icon check: both branches show the icon view and hide
            // the spinner, but only this one marks the workbook installed.
            if(result.contentFileState == EnumDownloadFileState.FULLY_EXIST){
                imageView_Default.setVisibility(View.VISIBLE);
                progressBar_Wait.setVisibility(View.INVISIBLE);
                workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED;
            }else{
                if(result.iconFileState == EnumDownloadFileState.FULLY_EXIST){
                    imageView_Default.setVisibility(View.VISIBLE);
                    progressBar_Wait.setVisibility(View.INVISIBLE);
                    workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED;
                }else{
                    workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED;
                }
            }
        }

        // Always called last, so the icon or placeholder matches whatever state was just chosen.
        loadWBImage();
    }


    /**
     * Percent of the file received, cut to a whole number. For example, 512 of 2048 bytes gives
     * 25. With fileSize 0, any received bytes give float infinity, which casts to
     * Integer.MAX_VALUE and hides the container; 0 of 0 gives NaN, which casts to 0.
     */
    private void updateDownloadProgress(boolean isSending, final AppUtils.EnumStoreFileTypes file_type, final int fileSize, final int downloadedSize){
        int progress = (int)(((float)downloadedSize/(float)fileSize) * 100);
        if(isSending){
            progressBar_Download.setProgress(progress);
        }else{
            progressBar_Download.setProgress(progress);
        }
        // At 100 percent or more, the container hides itself before the finish event arrives.
        if(progress>=100)
            downloadProgressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the editor for the bound workbook, first downloading the package if needed. The
     * needToEditWorkbook flag makes onDownloadEnd call this again once the files are complete.
     * Ignored while a load task is running.
     */
    void openEditWorkbook(){
        if(mWorkbookLoadTask!=null )
            return;

        if(!checkIfAllDownloaded()){
            needToEditWorkbook = true;
            downloadAndInstallActivity();
        }else {
            // Files are complete here, so the in-memory state is set to installed before the
            // archive is loaded.
            workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED;
            handleStartLoading();
            mWorkbookLoadTask = new MiLABXWorkbookLoadTask(context, workbookInfo, result -> {
                handleEndLoading();
                // The load task reports 0 for failure, which shows the archive error. Any other
                // value posts the edit notification.
                if(result == 0){
                    Dialog dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.app_error_load_workbook_from_archive),context.getString(R.string.common_close), null);
                    if(dialog!=null && !dialog.isShowing())
                        dialog.show();

                }else{
                    // The notification payload is a one-entry map from the workbook to the
                    // in-review flag.
                    HashMap<MiLABXDBHandler.Workbook, Boolean> mapParams = new HashMap<>();
                    mapParams.put(workbookInfo, mFromInReviewFragment);
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.EditWorkbookNotification.toString(), mapParams);
                }
                mWorkbookLoadTask = null;
            });
            mWorkbookLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        }
    }
    /**
     * Loads and opens the workbook without checking files; openWorkbookSelected and onDownloadEnd
     * make that check first. Ignored while a load task is running.
     */
    public void openWorkbook(){
        if(mWorkbookLoadTask!=null)
            return;

        handleStartLoading();
        mWorkbookLoadTask = new MiLABXWorkbookLoadTask(context, workbookInfo, result -> {
            handleEndLoading();
            if(result == 0){
                Dialog dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.app_error_load_workbook_from_archive),context.getString(R.string.common_close), null);
                if(dialog!=null && !dialog.isShowing())
                    dialog.show();

            }else{
                HashMap<MiLABXDBHandler.Workbook, Boolean> mapParams = new HashMap<>();
                mapParams.put(workbookInfo, mFromInReviewFragment);
                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.OpenWorkbookNotofication.toString(), mapParams);
            }
            mWorkbookLoadTask = null;
        });
        mWorkbookLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * Shows the download bar and asks the manager to fetch whatever is missing, with this holder
     * as listener so progress and end events come back here.
     */
    void downloadAndInstallActivity(){

        progressBar_Download.setVisibility(View.VISIBLE);

        // The state is reset to WS_UNKNOWN so that invalidateUI and updateUI turn it into
        // DOWNLOADING or a final state when the manager reports back.
        workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_UNKNOWN;
        MiLABXDownloadManager.sharedInstance().checkStateAndDownloadIfNeed(context, workbookInfo, true, this);
    }

    /**
     * Tells the server that the signed-in user installs this card's workbook. One request at a
     * time per card; cleanup cancels it.
     */
    void sendSetDownloadRequest(){
        if(mSetWorkbookDownloadTask!=null)
            return;

        mSetWorkbookDownloadTask = new MiLABXSetWorkbookDownloadTask(context, MiLABXSharedPreferences.getLastLogin(context), MiLABXSharedPreferences.getLastPassword(context), workbookInfo, errors -> {
            // The field is cleared before the result is handled, so a new request can start from
            // the result dialog.
            mSetWorkbookDownloadTask = null;
            handleSendSetDownloadResult(errors);
        });
        mSetWorkbookDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * Turns a tap into install, edit or a message, based on what is on disk. A visible progress
     * bar or spinner means a download is in progress; filesState then stays DOWNLOADING and the
     * local check is skipped.
     */
    void handleOnClick() {

        boolean isDownloading = downloadProgressContainer.getVisibility() == View.VISIBLE;
        EnumDownloadFileState filesState = EnumDownloadFileState.DOWNLOADING;
        isDownloading |= progressBar_Wait.getVisibility() == View.VISIBLE;
        if(!isDownloading){
            MiLABXDownloadManager.PackageStateResult result = MiLABXDownloadManager.checkLocalState(context, workbookInfo);
            // In snap mode a present icon counts as a fully present package. Otherwise only the
            // content file decides; in both modes, corrupted content is reported as corrupted.
            if(fromSnap){
                if(result.iconFileState == EnumDownloadFileState.FULLY_EXIST){
                    filesState = EnumDownloadFileState.FULLY_EXIST;
                }else if(result.contentFileState == EnumDownloadFileState.CORRUPTED){
                    filesState = EnumDownloadFileState.CORRUPTED;
                }else{
                    filesState = EnumDownloadFileState.NOT_EXIST;
                }
            }else {
                if(result.contentFileState == EnumDownloadFileState.FULLY_EXIST){
                    filesState = EnumDownloadFileState.FULLY_EXIST;
                }else if(result.contentFileState == EnumDownloadFileState.CORRUPTED){
                    filesState = EnumDownloadFileState.CORRUPTED;
                }else{
                    filesState = EnumDownloadFileState.NOT_EXIST;
                }
            }
        }


        boolean isGuestMode = MiLABXSharedPreferences.getLoginAsGuest(context);

        Dialog dialog;
        switch (filesState){
            // With no local files, the tap does nothing here.
            case NOT_EXIST:
                break;
            case STOP_DOWNLOADING:
            case RESUME_DOWNLOADING:
            case PENDING_DOWNLOAD:
            case DOWNLOADING:{
                // All in-progress states give the same message, or an offline-work message when
                // there is no connection.
                if(SystemUtils.hasInternetConnection(context)) {
                    dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.common_downloading_workbook_click_message), context.getString(R.string.common_close), null);
                    if (dialog != null && !dialog.isShowing())
                        dialog.show();
                }else{
                    dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.offline_work), context.getString(R.string.common_close), null);
                    if (dialog != null && !dialog.isShowing())
                        dialog.show();
                }

            }
            break;
            case FULLY_EXIST:{
                // With files present, the next step depends on the workbook state. States not
                // listed in this switch do nothing.
                switch (workbookInfo.state) {
                    case WS_SAVED_LOCAL:
                    case WS_IN_REVIEW:
                    case WS_APPROVED_AND_DOWNLOADED: {
                        // The status label text doubles as the installed flag: a card showing
                        // installed, or a review workbook, goes straight to the editor. Others are
                        // asked to install first.
                        if(textView_Status.getText().toString().compareTo(context.getString(R.string.app_installed)) == 0 || workbookInfo.for_review == 1){
                            openEditWorkbook();
                        }else {
                            dialog = DialogUtils.createAlertWithTwoButtons(context, context.getString(R.string.app_name), context.getString(R.string.install_workbook_dialog_message), context.getString(R.string.common_no), context.getString(R.string.app_install), new CustomDialog.DialogListener() {
                                @Override
                                public void onPositiveButton() {
                                    sendSetDownloadRequest();
                                }

                                @Override
                                public void onNegativeButton() {
                                }
                            });
                            if (dialog != null && !dialog.isShowing())
                                dialog.show();
                        }
                    }
                    break;
                    case WS_APPROVED:{
                        // An approved workbook opens the editor directly for a guest; a signed-in
                        // user first registers the install with the server.
                        if (isGuestMode) {
                            openEditWorkbook();
                        }else{
                            sendSetDownloadRequest();
                        }
                    }
                    break;
                }
            }
            break;
            case CORRUPTED:{
                // Any corrupted file ends with the corrupted-file message and no further action.
                dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), context.getString(R.string.cannot_deserialize_file_corrupted_toast),context.getString(R.string.common_close), null);
                if(dialog!=null && !dialog.isShowing())
                    dialog.show();
            }
            break;

            default:
                break;
        }

        if(isGuestMode){

        }
    }
    /**
     * Shown when this app version cannot handle a workbook that lists no sensors.
     */
    private void showUpdateVersionDialog(){
        String msg = context.getString(R.string.workbook_update_version);
        Dialog dialog = DialogUtils.createAlertWithOneButton(context, context.getString(R.string.app_name), msg, context.getString(R.string.error_close), null);
        if(dialog != null && !dialog.isShowing()){
            dialog.show();
        }
    }
    /**
     * Builds the workbook info dialog and returns at once if one is already open. It fills the
     * title, category, author, translation badge, measurements, grade levels and description. It
     * then wires the main action, the edit action and, in MY_WORKBOOK, a remove button.
     * activityInfo must be a Workbook, because it is cast below.
     */
    private void showActivityInfoDialog(MiLABXDBHandler.Activity activityInfo) {

        if (dialog_activity_info != null)
            return;

        dialog_activity_info = new Dialog(context);
        dialog_activity_info.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_activity_info, null);
        boolean canModifyActivity = false;

        try {
            // Only a signed-in user can edit: the local user is found from the stored login,
            // mapped to the server id, and compared as a string with author_id. Any exception
            // leaves editing off and is reported to Crashlytics.
            if ( !MiLABXSharedPreferences.getLoginAsGuest(context)){
                int logged_in_user = MiLABXDataHandler.Database.getUserId(MiLABXSharedPreferences.getLastLogin(context), MiLABXSharedPreferences.getLastPassword(context));
                int logged_in_user_id = MiLABXDataHandler.Database.getUserIdOnServer(logged_in_user);
                if (workbookInfo.author_id.compareTo(String.valueOf(logged_in_user_id)) == 0)
                    canModifyActivity = true;
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        dialog_activity_info.setContentView(view);
        dialog_activity_info.setCancelable(false);
        // Clearing the field on dismiss reopens the guard however the dialog closes.
        dialog_activity_info.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog_activity_info = null;
            }
        });
        ((TextView) view.findViewById(R.id.textView_Title)).setText(activityInfo.name);

        // Category and author each fall back to the unknown string when missing or empty, always
        // after a ": " prefix.
        String categorys = AppUtils.TOPIC_TEXT(activityInfo.category);
        if(categorys!=null && !categorys.isEmpty())
            ((TextView) view.findViewById(R.id.textView_Category)).setText(": " + categorys);
        else
            ((TextView) view.findViewById(R.id.textView_Category)).setText(": "+context.getString(R.string.unknown));

        // The cast throws ClassCastException for any Activity that is not a Workbook.
        MiLABXDBHandler.Workbook workbook = (MiLABXDBHandler.Workbook) activityInfo;

        if(workbook.author!=null && !workbook.author.isEmpty())
            ((TextView) view.findViewById(R.id.textView_Author)).setText(": " + workbook.author);
        else
            ((TextView) view.findViewById(R.id.textView_Author)).setText(": "+context.getString(R.string.unknown));

        // A source id that is not null, not empty and not the literal text null in either case
        // shows the translated badge.
        if(workbook.source_id != null && !workbook.source_id.equals("null") && !workbook.source_id.equals("NULL") && !workbook.source_id.equals("")){
            view.findViewById(R.id.imageView_ai_translated).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.imageView_ai_translated).setVisibility(View.GONE);
        }

        // Sensor names take priority; the stored measurement ids are used only when the sensor
        // list is null or empty. Any exception while building the list hides the sensors row.
        try {
            ArrayList<EnumSensors> sensors = workbook.sensors;
            if (sensors != null && sensors.size() > 0) {
                // The set removes duplicate measurement names, but HashSet gives no fixed order,
                // so the joined text may list them in any order.
                Set<String> set = new HashSet<>();
                for (int i = 0; i < sensors.size(); i++) {
                    // Each sensor contributes only the name of its first measurement.
                    int sensorIndex = LoggerEventHandler.sharedInstance().getSensorParameters(sensors.get(i)).getMeasurement(0).getMeasurementId();
                    set.add(CSensorsInfo.getInstance().getWorkbookMeasurementName(sensorIndex));
                }
                String sensorsStr = String.join(", ", set);
                view.findViewById(R.id.sensors_list_tv).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.sensors_list_tv)).setText(": " + sensorsStr);
            } else {
                // Measurement ids are joined in list order; the text is rewritten on each pass, so
                // the final value holds all of them.
                ArrayList<Integer> mearsurments = workbook.workbookMeasurments;
                if (mearsurments != null && !mearsurments.isEmpty()) {
                    String measurmentsStr = "";
                    for (int i = 0; i < mearsurments.size(); i++) {
                        if(i > 0){
                            measurmentsStr += ", ";
                        }
                        int meId = mearsurments.get(i);
                        measurmentsStr += CSensorsInfo.getInstance().getWorkbookMeasurementName(meId);
                        view.findViewById(R.id.sensors_list_tv).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.sensors_list_tv)).setText(": " + measurmentsStr);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            view.findViewById(R.id.sensors_list_tv).setVisibility(View.GONE);
        }

        if (workbook.gradeLevels != null && !workbook.gradeLevels.isEmpty()) {
            view.findViewById(R.id.grade_level_layout).setVisibility(View.VISIBLE);
            ArrayList<Integer> gradeLevels = workbook.gradeLevels;
            String gradeLevelsStr = "";
            for (int i = 0; i < gradeLevels.size(); i++) {
                if(i > 0){
                    gradeLevelsStr += ", ";
                }
                int itemId = gradeLevels.get(i);
                // The grade resource table is read at itemId + 1. For example, grade id 0 uses
                // entry 1 and id -1 uses entry 0.
                gradeLevelsStr += context.getString(MiLABXAppGlobals.gradeItemListIds[itemId + 1]);
                ((TextView) view.findViewById(R.id.grade_level_list_tv)).setText(": " + gradeLevelsStr);
            }
        } else {
            view.findViewById(R.id.grade_level_layout).setVisibility(View.GONE);
        }

        // The action label is set to install and then to open below, so the dialog always shows
        // open.
        view.findViewById(R.id.textView_Action).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.textView_Action)).setText(R.string.app_install);

        String state_text = context.getString(R.string.unknown);
        // The unknown default is replaced by the description, and DOWNLOADING shows a fixed text
        // instead.
        state_text = workbookInfo.description;
        if(workbook.state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADING){
            state_text = "Downloading";
        }
        ((TextView) view.findViewById(R.id.textView_State)).setText(state_text);

        ((TextView) view.findViewById(R.id.textView_Action)).setText(R.string.app_open);

        // The edit action is shown only to the workbook's author, as set up above.
        if (canModifyActivity)
        {
            ((TextView) view.findViewById(R.id.textView_OtherAction)).setText(R.string.app_edit);
            ((TextView) view.findViewById(R.id.textView_OtherAction)).setVisibility(View.VISIBLE);
        }else{
            ((TextView) view.findViewById(R.id.textView_OtherAction)).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.title).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_activity_info.dismiss();
            }
        });
        view.findViewById(R.id.textView_Action).setOnClickListener(view12 -> {

            // Guests and workgroup workbooks always go through open. Only the reviewer fragment in
            // review mode opens the editor; a signed-in user's store card installs the workbook.
            if(MiLABXSharedPreferences.getLoginAsGuest(context) || (workbookInfo.workgroup_id!=null && !workbookInfo.workgroup_id.isEmpty())){
                openWorkbookSelected();
            }else{
                if(mFromInReviewFragment && mFragmentType == WorkbookFragmentType.REVIEWER)
                    openEditWorkbook();
                else if(mFragmentType == WorkbookFragmentType.MY_STORE)
                    handleOnClick();
                else
                    openWorkbookSelected();
            }

            // The dialog is closed after any main action, and the field is cleared right away so
            // the next tap can open a new one.
            if(dialog_activity_info !=null){
                dialog_activity_info.dismiss();
                dialog_activity_info = null;
            }
        });

        // Copied into a final local so the anonymous listener below can read it.
        final boolean finalCanModifyActivity = canModifyActivity;

        // Acts on the label the button currently shows: close only dismisses, remove dismisses and
        // builds a delete confirmation, edit opens the editor and dismisses.
        view.findViewById(R.id.textView_OtherAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView tv = (TextView)v;
                if(tv.getText().toString().compareTo(context.getString(R.string.common_close))==0){
                    if(dialog_activity_info !=null){
                        dialog_activity_info.dismiss();
                        dialog_activity_info = null;
                    }
                }else if(tv.getText().toString().compareTo(context.getString(R.string.app_remove))==0){
                    if(dialog_activity_info !=null){
                        dialog_activity_info.dismiss();
                        dialog_activity_info = null;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.app_name));
                    builder.setMessage(context.getResources().getString(R.string.delete_workbook_dialog_message));
                    builder.setCancelable(false);

                    // In snap mode, a non-null but empty workgroup id gets per-state buttons. Any
                    // other workgroup value gets a single yes button that deletes fully.
                    if(fromSnap) {
                        if (workbookInfo.workgroup_id != null && workbookInfo.workgroup_id.isEmpty()) {

                            // Removing from my workbooks is offered only for downloaded states;
                            // full delete only for the author.
                            if(workbookInfo.state==MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADED || workbookInfo.state==MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED) {
                                builder.setPositiveButton(R.string.delete_workbook_from_my_workbooks, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog1, int which) {
                                        dialog1.dismiss();
                                        executeWorkbookDeleteCmd(workbookInfo, false);
                                    }
                                });
                            }
                            if(finalCanModifyActivity) {
                                builder.setNegativeButton(R.string.delete_workbook_fully, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog1, int which) {
                                        dialog1.dismiss();
                                        executeWorkbookDeleteCmd(workbookInfo, true);
                                    }
                                });
                            }
                        }else{
                            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    executeWorkbookDeleteCmd(workbookInfo, true);
                                }
                            });
                        }
                    }else if(workbookInfo.state!=MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL) {
                        // Outside snap mode, a published workbook can be removed from the list by
                        // anyone and fully deleted by its author.
                        builder.setPositiveButton(R.string.delete_workbook_from_my_workbooks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog1.dismiss();
                                executeWorkbookDeleteCmd(workbookInfo, false);
                            }
                        });
                        if (finalCanModifyActivity) {
                            builder.setNegativeButton(R.string.delete_workbook_fully, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog1, int which) {
                                    dialog1.dismiss();
                                    executeWorkbookDeleteCmd(workbookInfo, true);
                                }
                            });
                        }
                    }else{
                        // A locally saved workbook only offers removal from my workbooks.
                        builder.setPositiveButton(R.string.delete_workbook_from_my_workbooks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog1.dismiss();
                                executeWorkbookDeleteCmd(workbookInfo, false);
                            }
                        });
                    }

                    // Cancel is always added, so the confirmation can close without deleting.
                    builder.setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.dismiss();
                        }
                    });
                    builder.show();
                }else if(tv.getText().toString().compareTo(context.getString(R.string.app_edit))==0){
                    openEditWorkbook();
                    dialog_activity_info.dismiss();
                }
            }
        });

        // Only the MY_WORKBOOK list shows a remove button; force_delete is passed as false.
        if(mFragmentType == WorkbookFragmentType.MY_WORKBOOK){
            TextView remove_btn = view.findViewById(R.id.textView_remove);
            remove_btn.setVisibility(View.VISIBLE);
            remove_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveDialog(false);
                }
            });
        }

        // This overrides the non-cancelable setting made earlier, so back or an outside tap closes
        // the dialog and the dismiss listener clears the guard.
        dialog_activity_info.setCancelable(true);
        dialog_activity_info.show();
    }

    /**
     * Closes the info dialog and asks how to delete. Everyone gets remove from my workbooks, which
     * deletes only local data. For the author, a second positive button replaces that one with
     * full delete, since the builder keeps one positive button.
     */
    private void showRemoveDialog(boolean force_delete) {
        if(dialog_activity_info !=null){
            dialog_activity_info.dismiss();
            dialog_activity_info = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(context.getResources().getString(R.string.delete_workbook_dialog_message));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.delete_workbook_from_my_workbooks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    dialog1.dismiss();
                    int userid;
                    // A guest deletes local data under user id -1; a signed-in user under the id
                    // found from the stored login.
                    if(!MiLABXSharedPreferences.getLoginAsGuest(context)) {
                        userid = MiLABXDataHandler.Database.getUserId(MiLABXSharedPreferences.getLastLogin(context), MiLABXSharedPreferences.getLastPassword(context));
                    }else{
                        userid = -1;
                    }
                    workbookInfo.deleteLocal(userid, context);
                    // The record is flagged to download its data file again and caches are
                    // cleared, so the store shows it as not installed on the next load.
                    MiLABXDataHandler.Database.setIsActivityNeedDownloadDataFile(workbookInfo.recordId, true);
                    MiLABXDBHandler.getInstance().clearAllCahches();
                    // Resetting the last store update time to 0 makes the next store refresh fetch
                    // everything; the store reads it under "-1".
                    MiLABXSharedPreferences.setLastStoreUpdateTime(context, String.valueOf(-1), 0);
                    ((MiLABXWorkbookMainActivity) context).refreshScreen();
                }
            });
        if(!MiLABXSharedPreferences.getLoginAsGuest(context)) {
            final int userid = MiLABXDataHandler.Database.getUserId(MiLABXSharedPreferences.getLastLogin(context), MiLABXSharedPreferences.getLastPassword(context));
            final int user_id_server = MiLABXDataHandler.Database.getUserIdOnServer(userid);

            // author_id is compared as a string with the server user id, the same test used for
            // editing in the info dialog.
            if(workbookInfo.author_id.compareTo(String.valueOf(user_id_server))==0) {
                builder.setPositiveButton(R.string.delete_workbook_fully, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog1.dismiss();
                        // Local files are removed before the server delete starts;
                        // executeWorkbookDeleteCmd then clears caches again and refreshes the
                        // screen on success.
                        workbookInfo.deleteLocal(userid, context);
                        MiLABXDataHandler.Database.setIsActivityNeedDownloadDataFile(workbookInfo.recordId, true);
                        MiLABXDBHandler.getInstance().clearDownloadedActivitiesCache();
                        MiLABXSharedPreferences.setLastStoreUpdateTime(context, String.valueOf(-1), 0);
                        executeWorkbookDeleteCmd(workbookInfo, true);
                    }
                });
            }
        }
        builder.setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                dialog1.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Opens the workbook now if every file is present. Otherwise it marks the open as pending,
     * starts the download, and logs a downloaded analytics event. The opened event is logged in
     * both branches, and analytics failures are ignored.
     */
    private void openWorkbookSelected() {

        if(checkIfAllDownloaded()){
            workbookInfo.state = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED;
            openWorkbook();
        }else{
            needToOpenWorkbook = true;
            downloadAndInstallActivity();
            try {
                Bundle bundle = new Bundle();
                bundle.putString("name", workbookInfo.name);
                FirebaseAnalytics.getInstance(context).logEvent("workbook_downloaded", bundle);
            }catch (Exception e){

            }
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", workbookInfo.name);
            FirebaseAnalytics.getInstance(context).logEvent("workbook_opened", bundle);
        }catch (Exception e){

        }
    }

    /**
     * Content and icon must be fully present, and no thumb may still be downloading. A missing or
     * corrupted thumb does not block, and a null result counts as not downloaded.
     */
    private boolean checkIfAllDownloaded(){
        MiLABXDownloadManager.PackageStateResult result = MiLABXDownloadManager.checkLocalState(context, workbookInfo);
        return result != null &&
                result.contentFileState == EnumDownloadFileState.FULLY_EXIST && result.iconFileState == EnumDownloadFileState.FULLY_EXIST
                && result.thumb3FileState != EnumDownloadFileState.DOWNLOADING && result.thumb2FileState != EnumDownloadFileState.DOWNLOADING
                && result.thumb1FileState != EnumDownloadFileState.DOWNLOADING;
    }

    /**
     * Sets the action label to open for an installed workbook and install for every other state.
     */
    private void setInfoDialogUI(View view, MiLABXDBHandler.Activity info){
        MiLABXDBHandler.Workbook.EnumWorkbookState state = ((MiLABXDBHandler.Workbook)info).state;
        TextView action = (TextView) view.findViewById(R.id.textView_Action);

        if(state== MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED){
            action.setText(R.string.app_open);
        }else{
            action.setText(R.string.app_install);
        }

    }

    /**
     * Sends the delete to the server with the stored login. real_delete true means a full delete;
     * false means removing the workbook from this user's list. Caches are cleared when the reply
     * arrives, whatever the result. Local changes and the screen refresh happen only when
     * handleErrorResponse accepts the reply.
     */
    private void executeWorkbookDeleteCmd(MiLABXDBHandler.Workbook workbook, boolean real_delete){
        MiLABXDeleteWorkbookTask task = new MiLABXDeleteWorkbookTask(context, MiLABXSharedPreferences.getLastLogin(context), MiLABXSharedPreferences.getLastPassword(context), workbook, real_delete, errors -> {
            if(real_delete) {
                MiLABXDBHandler.getInstance().clearAllCahches();
            }else {
                MiLABXDBHandler.getInstance().clearDownloadedActivitiesCache();
                MiLABXDBHandler.getInstance().clearUserActivitiesCache();
            }
            long current_login_user_id;
            if(!MiLABXSharedPreferences.getLoginAsGuest(context)) {
                current_login_user_id = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
            }else{
                // A guest uses -1, so handleErrorResponse treats most server errors as failures.
                current_login_user_id = -1;
            }

            if(handleErrorResponse(errors,current_login_user_id)){
                MiLABXDBHandler.getInstance().clearAllCahches();
                if(real_delete) {
                    // A full delete removes the local files under the current user id, cut down to
                    // int.
                    workbookInfo.deleteLocal((int) current_login_user_id, context);
                }else{
                    // Removing from the list resets the record to APPROVED, flags the data file
                    // for download again, and deletes the user-to-workbook link for the workgroup.
                    int activity_id = workbookInfo.recordId;
                    MiLABXDataHandler.Database.setActivityState(activity_id, MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED.ordinal());
                    MiLABXDataHandler.Database.setIsActivityNeedDownloadDataFile(activity_id, true);
                    MiLABXDataHandler.Database.deleteUserActivity(context, MiLABXDataHandler.Database.getCurrentLoggedInUserId(), workbookInfo.recordId, workbookInfo.workgroup_id);
                }


                if(real_delete)
                    MiLABXWorkbookBuilder.getInstance().deleteActiveBook(context);

                // The active workbook is cleared after either kind of delete; only a full delete
                // also deletes the active book first.
                MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(null);

                ((MiLABXWorkbookMainActivity) context).refreshScreen();

            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }



    /**
     * Maps a server reply to success for the delete flow. OK and NOT_MODIFIED always succeed;
     * authentication failure shows a toast and fails. Most other errors succeed when user_id is
     * above 0 and fail otherwise. Request errors also show the offline toast on failure. Codes not
     * listed fail.
     */
    protected boolean handleErrorResponse(MiLABXServerErrors respose_code, long user_id){
        switch (respose_code) {
            case ERROR_OK:
            case NOT_MODIFIED: {
                hideErrorUserInput();
                return true;
            }

            case AUTHENTICATION_FAILED: {
                showAuthFailedErrorUserInput();
                return false;
            }
            case GENERIC_SYSTEM:
            case MALFORMED_REQUEST:
            {
                // A signed-in user (id above 0) counts system and request-format errors as
                // success; a guest or unknown user does not.
                if(user_id>0) {
                    return true;
                }else {
                    return false;
                }

            }

            case BAD_REQUEST:
            case UNAUTHORIZED:
            case FORBIDDEN:
            case NOT_FOUND:
            case REQUEST_TIMEOUT:
            case HTTP_ERROR_NOT_HANDLED: {
                if(user_id>0) {
                    hideErrorUserInput();
                    return true;
                }else {
                    showOfflineRegFailedErrorUserInput();
                    return false;
                }
            }

            case MALFORMED_RESPONSE:
            case NO_DATA:
            case SERVER_ERROR_NOT_HANDLED: {
                if (user_id > 0) {
                    return true;
                } else {
                    return false;
                }
            }
            // A denied login shows an HTML popup built from a string resource and fails.
            case LOGIN_DENIED: {

                String login_denied_tag = "JsonResponseParser.loginErrorText";
                String login_denied_html_text = context.getString(R.string.google_play_not_available_msg);
                DialogUtils.showHtmlTextPopup(context, login_denied_tag, login_denied_html_text);
                return false;

            }
        }
        // Reached by any error code not listed in the switch.
        return false;
    }

    /**
     * Short toast with the online-login message for AUTHENTICATION_FAILED.
     */
    private void showAuthFailedErrorUserInput() {
        Toast.makeText(context, context.getString(R.string.online_incorrect), Toast.LENGTH_SHORT).show();
    }

    /**
     * Short toast with the offline-login message, using the holder's context.
     */
    private void showOfflineRegFailedErrorUserInput() {

        Toast toast;
        String str_msg = context.getString(R.string.offline_incorrect);
        toast = Toast.makeText(context, str_msg, Toast.LENGTH_SHORT);
        toast.show();
    }


    private void hideErrorUserInput(){
    }

    /**
     * Parses a JSON array into its string elements in order. Null or empty input returns null, and
     * a malformed array or element throws JSONException.
     */
    private ArrayList<String> convert(String data) throws JSONException {
        if(data==null || data.length()==0)
            return null;

        ArrayList<String> tmp = new ArrayList<>();
        JSONArray arr = new JSONArray(data);
        for(int i=0;i<arr.length();i++){
            tmp.add(arr.getString(i));
        }
        return tmp;
    }

    /**
     * Same mapping as handleErrorResponse with two differences: AUTHENTICATION_FAILED has no case
     * here, so it fails with no toast, and the offline toast uses the context passed in.
     */
    protected boolean handleResponseError(Context context, MiLABXServerErrors respose_code, long user_id){

        switch (respose_code) {
            case ERROR_OK:
            case NOT_MODIFIED: {
                hideErrorUserInput();
                return true;
            }

            case BAD_REQUEST:
            case UNAUTHORIZED:
            case FORBIDDEN:
            case NOT_FOUND:
            case REQUEST_TIMEOUT:
            case HTTP_ERROR_NOT_HANDLED: {

                if(user_id>0) {
                    hideErrorUserInput();
                    return true;
                }else {
                    showOfflineRegFailedErrorUserInput(context);
                    return false;
                }
            }

            case GENERIC_SYSTEM:
            case MALFORMED_REQUEST:
            case MALFORMED_RESPONSE:
            case NO_DATA:
            case SERVER_ERROR_NOT_HANDLED: {
                if (user_id > 0) {
                    return true;
                } else {
                    return false;
                }
            }
            case LOGIN_DENIED: {

                String login_denied_tag = "JsonResponseParser.loginErrorText";
                String login_denied_html_text = context.getString(R.string.google_play_not_available_msg);
                DialogUtils.showHtmlTextPopup(context, login_denied_tag, login_denied_html_text);
                return false;

            }
        }

        return false;
    }

    /**
     * Same toast as the other overload, but built from the given context's resources.
     */
    private void showOfflineRegFailedErrorUserInput(Context context) {

        Toast toast;
        String str_msg = context.getResources().getString(R.string.offline_incorrect);
        toast = Toast.makeText(context, str_msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
