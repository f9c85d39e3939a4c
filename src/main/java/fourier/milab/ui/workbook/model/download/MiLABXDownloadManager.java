/*
 * Tracks, for each workbook package id, a queue of file download requests and a map of the
 * download state of each file type, and runs at most one pooled background task per package that
 * walks that queue and fetches each file over HTTP. checkStateAndDownloadIfNeed is the entry
 * point: it checks the local files through checkLocalState (database flag plus file on disk),
 * queues the missing ones through addAllNeededItemsToDownloadPackage or
 * addDownloadParamForPackage, then calls startOrRestartDownloadTaskForWorkbook. The task's
 * onPreExecute binds its packageStateHash into packageState, so getPackageState sees the
 * DOWNLOADING, FULLY_EXIST, CORRUPTED or NOT_EXIST values that doInBackground writes as each file
 * ends. The task never removes finished requests from the queue, so they stay there until one of
 * the remove methods or cleanupDownloadsQueue runs.
 */
package fourier.milab.ui.workbook.model.download;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.AppUtils.EnumStoreFileTypes;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler.Workbook;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler.Workbook.EnumWorkbookState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MiLABXDownloadManager {

	/**
	 * Lazily created by sharedInstance. The constructor is public, so other instances with their
	 * own maps can still be made.
	 */
	private static MiLABXDownloadManager sInstance;
	
	/**
	 * Per package id, the pending file requests in the order they were added.
	 * addDownloadParamForPackage keeps at most one request per file type in each queue.
	 */
	private ConcurrentHashMap<String , ConcurrentLinkedQueue<MiLABXDownloadFileParams>>  mPackageDownloadsQueue;
	/**
	 * Per package id, the last known state of each file type. Running tasks write it through
	 * packageStateHash and getPackageState reads it. Only cleanupDownloadsQueue clears it.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<AppUtils.EnumStoreFileTypes , EnumDownloadFileState>> packageState;
	
	/**
	 * Holds at most one task per package id. onPostExecute, cancelDownloadTaskForWorkbook and
	 * destroyDownloadTaskForWorkbook remove the entry, which lets a later start create a new task.
	 */
	private HashMap<String, AsyncFileDownloadTask> asyncFileDownloadTaskPool;
	public MiLABXDownloadManager() {
		mPackageDownloadsQueue = new ConcurrentHashMap<String, ConcurrentLinkedQueue<MiLABXDownloadFileParams>>();
		packageState = new ConcurrentHashMap<String, ConcurrentHashMap<EnumStoreFileTypes,EnumDownloadFileState>>();
		
		asyncFileDownloadTaskPool = new HashMap<String, AsyncFileDownloadTask>();
	}
	
	/**
	 * Synchronized so that two threads making the first call at the same time still create a
	 * single instance.
	 */
	public static synchronized MiLABXDownloadManager sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new MiLABXDownloadManager();
		}
		return sInstance;
	}
	
	/**
	 * Returns null when no task has prepared a state map for this workbook id since the last
	 * cleanup. A file type missing from the map keeps its NOT_EXIST default. For example, a map
	 * holding only {en_activityIcon: DOWNLOADING} gives iconFileState DOWNLOADING and NOT_EXIST
	 * for the other four fields. Keys other than the five listed, such as en_All, are ignored.
	 */
	public synchronized PackageStateResult getPackageState(Workbook workbook)
	{ //retrieve the package state immediately from the packageState pool.
		ConcurrentHashMap<AppUtils.EnumStoreFileTypes , EnumDownloadFileState> packageHash= 
			packageState.get(workbook.id);
		if (packageHash == null)
		{
			return null;
		}
		PackageStateResult result = new PackageStateResult();
		for(Entry<EnumStoreFileTypes, EnumDownloadFileState> item : packageHash.entrySet()) {
		    AppUtils.EnumStoreFileTypes itemKey = item.getKey();
		    EnumDownloadFileState itemValue =  item.getValue();
		    if (itemKey == EnumStoreFileTypes.en_activityResourcesArchive) result.contentFileState = itemValue;
		    if (itemKey == EnumStoreFileTypes.en_activityIcon) result.iconFileState = itemValue;
		    if (itemKey == EnumStoreFileTypes.en_Thumb1) result.thumb1FileState = itemValue;
		    if (itemKey == EnumStoreFileTypes.en_Thumb2) result.thumb2FileState = itemValue;
		    if (itemKey == EnumStoreFileTypes.en_Thumb3) result.thumb3FileState = itemValue;
		}
		return result;
	}
	
		/**
		 * Requests are deduplicated by file type ordinal alone. A second icon request for the same
		 * package is dropped even if its URL or path differ, so the first queued request of each
		 * type wins. The queue is created on first use.
		 */
		public synchronized void addDownloadParamForPackage(String packageId,MiLABXDownloadFileParams param)
	{
		ConcurrentLinkedQueue<MiLABXDownloadFileParams> queue = mPackageDownloadsQueue.get(packageId);
		if (queue == null)
		{
			queue = new ConcurrentLinkedQueue<MiLABXDownloadFileParams>();
			mPackageDownloadsQueue.put(packageId, queue);
		}
		
		boolean isExisting = false;
		for (MiLABXDownloadFileParams curParam : queue) {
			if (curParam.getFileType().ordinal() == param.getFileType().ordinal())
			{
				isExisting = true;
			}
		}
		if (!isExisting) queue.add(param);
	}
	/**
	 * Stays true while any request is queued, including finished ones, because the task does not
	 * dequeue what it has downloaded.
	 */
	public synchronized boolean isDownloading(String packageID)
	{
		ConcurrentLinkedQueue<MiLABXDownloadFileParams> queue = mPackageDownloadsQueue.get(packageID);
		if (queue == null || queue.size() == 0){
			return false;
		}
		return true;
	}
	/**
	 * Matching uses queue.remove, so it depends on how MiLABXDownloadFileParams defines equals. An
	 * unknown package id is ignored.
	 */
	public synchronized void removeDownloadParamForPackage(String packageId,MiLABXDownloadFileParams param)
	{
		ConcurrentLinkedQueue<MiLABXDownloadFileParams> queue = mPackageDownloadsQueue.get(packageId);
		if (queue == null)
		{
			return;
		}
		queue.remove(param);
	}
	
	/**
	 * With clearQueue false, the emptied queue object stays mapped. checkStateAndDownloadIfNeed
	 * then still sees a non-null queue and does not take its local-check branch. With true, the
	 * mapping is removed and the package is treated as not downloading.
	 */
	public synchronized void removeAllDownloadParamForPackage(String packageId,boolean clearQueue)
	{
		ConcurrentLinkedQueue<MiLABXDownloadFileParams> queue = mPackageDownloadsQueue.get(packageId);
		if (queue == null)
		{
			return;
		}
		queue.clear();
		if (clearQueue)
		{
			mPackageDownloadsQueue.remove(packageId);
		}
	}
	
	/**
	 * Drops the queues and state maps of every package. A task that is still running keeps its own
	 * packageStateHash reference, so its later updates go into a map that packageState no longer
	 * reaches.
	 */
	public synchronized void cleanupDownloadsQueue()
	{
		mPackageDownloadsQueue.clear();
		packageState.clear();
		SystemUtils.GC();
	}
	
	/**
	 * Creates and starts a task only when none is pooled for this package. A pooled task that is
	 * not cancelled is left alone, so repeated calls during a download do not start a duplicate.
	 * THREAD_POOL_EXECUTOR lets tasks of different packages run in parallel instead of one after
	 * another.
	 */
	public void startOrRestartDownloadTaskForWorkbook(String packageId , IMiLABXDownloadListener listener)
	{
		AsyncFileDownloadTask asyncFileDownloadTask = asyncFileDownloadTaskPool.get(packageId);
		if (asyncFileDownloadTask == null){
			asyncFileDownloadTask = new AsyncFileDownloadTask( packageId , listener);
			
			asyncFileDownloadTaskPool.put(packageId, asyncFileDownloadTask);
			asyncFileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else { //found in the pool.
			if (!asyncFileDownloadTask.isCancelled()) { //still running , nothing to do.
				
			} else {
				asyncFileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				asyncFileDownloadTaskPool.remove(packageId);
			}
		}
		
	}
	
	/**
	 * cancel(true) interrupts the worker thread. The read loop in downloadFileFromServer also
	 * checks isCancelled, so the transfer stops after the current chunk.
	 */
	public void cancelDownloadTaskForWorkbook(String packageId){
		AsyncFileDownloadTask asyncFileDownloadTask = asyncFileDownloadTaskPool.get(packageId);
		if (asyncFileDownloadTask == null){
			return;
		} 
		
		asyncFileDownloadTask.cancel(true);
		asyncFileDownloadTaskPool.remove(packageId);
		
	}
	
	/**
	 * Behaves like cancelDownloadTaskForWorkbook but also tolerates a null pool. onCancelled calls
	 * it so the pool slot is freed after a cancellation.
	 */
	public void destroyDownloadTaskForWorkbook(String packageId){
		if (asyncFileDownloadTaskPool == null){
			return;
		}
		
		AsyncFileDownloadTask asyncFileDownloadTask = asyncFileDownloadTaskPool.get(packageId);
		if (asyncFileDownloadTask == null){
			return;
		} else { //found in the pool.
			asyncFileDownloadTask.cancel(true);
			asyncFileDownloadTaskPool.remove(packageId);
		}
	}

	/**
	 * Every field defaults to NOT_EXIST, so any file type that is not filled in reads as missing.
	 */
	public static class PackageStateResult {
		public EnumDownloadFileState contentFileState = EnumDownloadFileState.NOT_EXIST;
		public EnumDownloadFileState iconFileState= EnumDownloadFileState.NOT_EXIST;
		public EnumDownloadFileState thumb1FileState= EnumDownloadFileState.NOT_EXIST;
		public EnumDownloadFileState thumb2FileState= EnumDownloadFileState.NOT_EXIST;
		public EnumDownloadFileState thumb3FileState= EnumDownloadFileState.NOT_EXIST;
	}
	/**
	 * Each path is built as local storage path + workbook folder + id + separator + name +
	 * extension, with .zip for the archive and .png for the icon and thumbnails. For example, id
	 * "w1" and icon_name "icon" give <storage><folder>/w1/icon.png. Only FULLY_EXIST or NOT_EXIST
	 * are produced here. Being static synchronized, it locks on the class and not on the instance
	 * lock used by the other synchronized methods.
	 */
	public static synchronized PackageStateResult checkLocalState(Context context, Workbook workbook)
	{
		 PackageStateResult res = new PackageStateResult();
		 // a file counts as existing only if the database does not mark it for download and it is on disk
		 String prefix = AppUtils.geLocalStoragePath(context)+  MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + workbook.id + File.separator;
		 File curFile;
		 	curFile = new File(prefix+ workbook.resources_name + ".zip");

		    if (!MiLABXDataHandler.Database.getIsActivityNeedDownloadDataFile(workbook.recordId) && curFile.exists())
		    {
		    	res.contentFileState = EnumDownloadFileState.FULLY_EXIST;
		    } else {
		    	res.contentFileState= EnumDownloadFileState.NOT_EXIST;
		    }
		    
		    curFile = new File(prefix+ workbook.icon_name + ".png");

		    if (!MiLABXDataHandler.Database.getIsActivityNeedDownloadIconFile(workbook.recordId) && curFile.exists())
		    {
		    	res.iconFileState = EnumDownloadFileState.FULLY_EXIST;
		    } else {
		    	 res.iconFileState= EnumDownloadFileState.NOT_EXIST;
		    }

		     curFile = new File(prefix+ workbook.workbook_thumb1 + ".png");

		     if (!MiLABXDataHandler.Database.getIsActivityNeedDownloadThumb1File(workbook.recordId) && curFile.exists())
		 	{
		     	res.thumb1FileState = EnumDownloadFileState.FULLY_EXIST;
		    } else {
		    	res.thumb1FileState= EnumDownloadFileState.NOT_EXIST;
		    }

		    curFile = new File(prefix+ workbook.workbook_thumb2 + ".png");

		    if (!MiLABXDataHandler.Database.getIsActivityNeedDownloadThumb2File(workbook.recordId) && curFile.exists()) 
			 {
		    	 res.thumb2FileState = EnumDownloadFileState.FULLY_EXIST;
		    } else {
		    	res.thumb2FileState= EnumDownloadFileState.NOT_EXIST;
		    }

		    curFile = new File(prefix+ workbook.workbook_thumb3 + ".png");

		    if (!MiLABXDataHandler.Database.getIsActivityNeedDownloadThumb3File(workbook.recordId) && curFile.exists()) 
			 {
		    	res.thumb3FileState = EnumDownloadFileState.FULLY_EXIST;
		    } else {
		    	res.thumb3FileState= EnumDownloadFileState.NOT_EXIST;
		    }
		return res;
	}
	
	/**
	 * Returns a fresh disk check or the pooled task state, depending on the branch. As a side
	 * effect it may queue files and start or keep the package's task.
	 */
	public PackageStateResult checkStateAndDownloadIfNeed(Context context,Workbook workbook,boolean downloadAllFiles , IMiLABXDownloadListener listener)
	{
		String packageId = workbook.id;
		ConcurrentLinkedQueue<MiLABXDownloadFileParams> queue = mPackageDownloadsQueue.get(packageId);
		// The local-check branch runs when nothing was ever queued for this package, and also
		// whenever the workbook has a non-empty workgroup_id, even if a queue exists.
		if (queue == null || !workbook.workgroup_id.isEmpty()) 
		{ //not currently downloading, check the local files
		     PackageStateResult res = checkLocalState(context, workbook);
		     

			 // Unlike the prefix in checkLocalState, this one has no trailing separator.
			 // openFileOutputStream adds it, so ".../w1" becomes ".../w1/".
			 String prefix = AppUtils.geLocalStoragePath(context)+  MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + packageId;
			 // When true, every missing file allowed by the workbook state is queued. When false,
			 // only a missing icon is queued.
			 if (downloadAllFiles)
		    {
			    // needsDownload is passed as false, so the task is started only when at least one
			    // request was actually queued.
			    if (addAllNeededItemsToDownloadPackage(context,workbook,res, prefix, false))
			     {
			    	 startOrRestartDownloadTaskForWorkbook(packageId, listener);
			     }
		    }
		     else
		    {   
		    	//in this case just add the icon file for download if it does not exist
				if (res.iconFileState != EnumDownloadFileState.FULLY_EXIST)
				{
					// Built the same way as the icon request in
					// addAllNeededItemsToDownloadPackage: priority 200, no resume offset.
					MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(workbook.recordId , packageId ,null, 200, workbook.icon_link, prefix, workbook.icon_name, (long)-1, AppUtils.EnumStoreFileTypes.en_activityIcon,0);
									
					// If an icon request is already queued, this one is dropped, but the task is
					// still started or left running.
					addDownloadParamForPackage(packageId , param);
					startOrRestartDownloadTaskForWorkbook(packageId, listener);
				}
				
		    }
		    return res;
		}
		else 
		{	PackageStateResult packageStateFromPool = getPackageState(workbook) ;
		    // Non-null means some task has run onPreExecute for this package since the last
		    // cleanup.
		    if (packageStateFromPool != null)
		    {
		    	PackageStateResult res = checkLocalState(context, workbook);
		    	boolean isfullyExists = false;
		    	// Approved workbooks only need their icon. Others need the content archive, the
		    	// icon and thumb1. thumb2 and thumb3 are not part of this check.
		    	if (workbook.state == EnumWorkbookState.WS_APPROVED){
		    		if (res.iconFileState == EnumDownloadFileState.FULLY_EXIST)
		    			isfullyExists = true;
		    	} else {
		    		if ((res.contentFileState == EnumDownloadFileState.FULLY_EXIST )
		    		   &&(res.iconFileState == EnumDownloadFileState.FULLY_EXIST ) 
		    		   &&(res.thumb1FileState == EnumDownloadFileState.FULLY_EXIST) ){
		    			isfullyExists = true;
		    		}
		    	}

		    	if (isfullyExists)
		    	{
		    		// All required files are on disk, so the fresh local state is returned instead
		    		// of the pooled one.
		    		return res;
				} else
				{ //in this case it means we just need to start the work
					if (downloadAllFiles)
					{
						String prefix = AppUtils.geLocalStoragePath(context)+  MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + packageId;
						if (addAllNeededItemsToDownloadPackage(context,workbook,res, prefix, false))
						{
							startOrRestartDownloadTaskForWorkbook(packageId, listener);
						}
					} 
					else
					{
						startOrRestartDownloadTaskForWorkbook(packageId, listener);
					}
			    	 
			     }
			// Returns the pooled per-file results of the last task rather than the disk check just
			// made.
			return packageStateFromPool;
		    }
		    else
		    { //means we have a queue which is currently downloading (no item in the pool - so we can assume partial items download). make sure we start it 
		    	// A queue exists but no task has created a state map for this package, so the
		    	// queued items are assumed to be partly downloaded.
		    	PackageStateResult res = checkLocalState(context, workbook);
		    	boolean isfullyExists = false;
		    	if (workbook.state == EnumWorkbookState.WS_APPROVED){
		    		if (res.iconFileState == EnumDownloadFileState.FULLY_EXIST)
		    			isfullyExists = true;
		    	} else {
		    		if ((res.contentFileState == EnumDownloadFileState.FULLY_EXIST )
		    		   &&(res.iconFileState == EnumDownloadFileState.FULLY_EXIST ) 
		    		   &&(res.thumb1FileState == EnumDownloadFileState.FULLY_EXIST) ){
		    			isfullyExists = true;
		    		}
		    	}
				if (!isfullyExists)
				{
					startOrRestartDownloadTaskForWorkbook(packageId, listener);
				}
				return res;
		    }
		    
		}
	}
	
	/**
	 * The return value starts as needsDownload and becomes true once any request is queued.
	 * Requests are added as icon, thumb1, thumb2, thumb3, content, and the task walks the queue in
	 * that order, so the icon is fetched first. Approved workbooks get at most the icon request.
	 * Duplicates of a type already queued are dropped by addDownloadParamForPackage.
	 */
	private boolean addAllNeededItemsToDownloadPackage(Context context,
			Workbook workbook, PackageStateResult res,
			String prefix, boolean needsDownload) {
		
		boolean ans = needsDownload;
		if (res.iconFileState != EnumDownloadFileState.FULLY_EXIST)
		{
			MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(workbook.recordId , workbook.id ,null, 200, workbook.icon_link, prefix, workbook.icon_name, (long)-1, AppUtils.EnumStoreFileTypes.en_activityIcon,0);
			
			addDownloadParamForPackage(workbook.id, param);
				ans = true;
		}
		if ((res.thumb1FileState != EnumDownloadFileState.FULLY_EXIST) && (workbook.state != EnumWorkbookState.WS_APPROVED))
		{
			long downloadedBytes = AppUtils.getFileLength(context, null, workbook.workbook_thumb1);

			MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(workbook.recordId,workbook.id ,null, 400, workbook.workbook_thumb1_link, prefix, workbook.workbook_thumb1, (long)-1, AppUtils.EnumStoreFileTypes.en_Thumb1,downloadedBytes);
		
			addDownloadParamForPackage(workbook.id, param);
				ans = true;
		}
		if ((res.thumb2FileState != EnumDownloadFileState.FULLY_EXIST) && (workbook.state != EnumWorkbookState.WS_APPROVED))
		{
			long downloadedBytes = AppUtils.getFileLength(context, null, workbook.workbook_thumb2);

			MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(workbook.recordId,workbook.id ,null, 400, workbook.workbook_thumb2_link, prefix, workbook.workbook_thumb2, (long)-1, AppUtils.EnumStoreFileTypes.en_Thumb2,downloadedBytes);
		
			addDownloadParamForPackage(workbook.id, param);
				ans = true;
		}
		if ((res.thumb3FileState != EnumDownloadFileState.FULLY_EXIST) && (workbook.state != EnumWorkbookState.WS_APPROVED))
		{
			long downloadedBytes = AppUtils.getFileLength(context, null, workbook.workbook_thumb3);

			MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(workbook.recordId,workbook.id ,null, 400, workbook.workbook_thumb3_link, prefix, workbook.workbook_thumb3, (long)-1, AppUtils.EnumStoreFileTypes.en_Thumb3,downloadedBytes);
		
			addDownloadParamForPackage(workbook.id, param);
				ans = true;
		}
		if ((res.contentFileState != EnumDownloadFileState.FULLY_EXIST) && (workbook.state != EnumWorkbookState.WS_APPROVED))
		{
			long downloadedBytes;
			// When the database reports the last archive download as ended, the resume offset is
			// 0. Otherwise the size of the file already at prefix/resources_name is used as the
			// resume offset.
			if (MiLABXDataHandler.Database.getIsActivityDownloadEnded(workbook.recordId)){
				downloadedBytes = 0;
			} else {
				downloadedBytes = AppUtils.getFileLength(context, prefix, workbook.resources_name);
			}
			MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(workbook.recordId,workbook.id ,null, 800, workbook.resources_link, prefix, workbook.resources_name, (long)0, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive,downloadedBytes);
			// Carries the server date stored from an earlier download, which isDownloadFromScratch
			// compares with the server's current Last-Modified to decide between resuming and
			// rewriting.
			param.setLastModDateOnDownloadServer(MiLABXDataHandler.Database.getActivityModifiedDateOnDownloadServer(workbook.recordId));
			addDownloadParamForPackage(workbook.id, param);
				ans = true;
		}
		return ans;
	}
	

	public interface IMiLABXDownloadListener {
		
		/**
		 * called when starting download a new file. 
		 * @param packageID
		 * @param subItemID
		 * @param totalBytesToDownload
		 * @param totalBytesDownloadedSoFar
		 */
		public void downloadDidStarted(String packageID,AppUtils.EnumStoreFileTypes subItemID ,int totalBytesToDownload , int totalBytesDownloadedSoFar);
		
		/**
		 * called when a download item ends, successfully or not.
		 * @param packageID
		 * @param totalBytesToDownload
		 * @param totalBytesDownloaded
		 */
		public void downloadDidFinished(String packageID,AppUtils.EnumStoreFileTypes subItemID ,int totalBytesToDownload , int totalBytesDownloaded, boolean didFinish);

		/**
		 * notifies on an error during download
		 * @param packageID
		 * @param totalBytesToDownload
		 * @param totalBytesDownloaded
		 */
		public void downloadDidError(String packageID, AppUtils.EnumStoreFileTypes subItemID, int totalBytesToDownload , int totalBytesDownloaded);
		
		/**
		 * gets progress notification during download
		 * @param packageID
		 * @param totalBytesToDownload
		 * @param totalBytesDownloaded
		 */
		public void downloadDidProgress(String packageID,AppUtils.EnumStoreFileTypes subItemID , int totalBytesToDownload, int totalBytesDownloaded);
		
		/**
		 * notifies of download paused
		 * @param packageID
		 * @param totalBytesToDownload
		 * @param totalBytesDownloaded
		 */
		public void downloadDidPaused(String packageID, AppUtils.EnumStoreFileTypes subItemID, int totalBytesToDownload , int totalBytesDownloaded);
	
		/**
		 * notifies of a resumed download (if it was previously paused)
		 * @param packageID
		 * @param totalBytesToDownload
		 * @param totalBytesDownloaded
		 */
		public void downloadDidResumed(String packageID, AppUtils.EnumStoreFileTypes subItemID, int totalBytesToDownload , int totalBytesDownloaded);
	

	}
	
	/**
	 * Inner, not static, so it can reach the manager's queue, state and pool maps. An AsyncTask
	 * runs only once, so each start needs a new instance.
	 */
	public class AsyncFileDownloadTask  extends AsyncTask<Void, MiLABXDownloadFileParams, Integer>
{
    /**
     * Progress is published no more than once per interval, plus once at the end of each file.
     */
    private static final int MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS = 500; //don't send notifications to the UI more then once in half a second 

    final String packageId;
    /**
     * Written by the background thread and by onProgressUpdate on the UI thread. It also feeds the
     * byte counts reported to the database and listener.
     */
    int totalBytesDownloaded ;
    /**
     * Taken from Content-Length of the first, unranged request, so it is the full file size, or -1
     * when the server sends none.
     */
    int totalBytesExpected;
    
    /**
     * One read buffer per task, reused for every file in the queue.
     */
    private byte[] data = new byte[4096];
    final IMiLABXDownloadListener listener;
    
    /**
     * The same map object as this package's entry in packageState. It is set in onPreExecute,
     * before doInBackground runs.
     */
    ConcurrentHashMap<EnumStoreFileTypes, EnumDownloadFileState> packageStateHash;
 
    public  AsyncFileDownloadTask(String packageId, IMiLABXDownloadListener listener)
	{
    	this.packageId = packageId;
    	this.listener = listener;
	}

/*******
* AsyncTask related methods
*******/
    
	@Override
	protected Integer doInBackground(Void... params){
		Context context = MiLABXApplication.sharedInstance().getApplicationContext();
		 // The queue is read live. Its iterator is weakly consistent, so a request added by
		 // addDownloadParamForPackage during the run can still be picked up if it lands after the
		 // current position.
		 ConcurrentLinkedQueue<MiLABXDownloadFileParams> queue = mPackageDownloadsQueue.get(packageId);
		 if (queue == null)
		{
			return 0;
		}
		 
		 for (MiLABXDownloadFileParams downloadParam : queue)
		 {
			 if (isCancelled()) break;
			 if (downloadParam == null) break;
			 
			 // Marked DOWNLOADING before the request is made, so getPackageState callers can see
			 // the file in progress.
			 packageStateHash.put(downloadParam.getFileType(),EnumDownloadFileState.DOWNLOADING);
			 
			 try{
				 String downloadResult = downloadFileFromServer(context, downloadParam);
			 	
				// downloadFileFromServer returns null on success and an error text otherwise. A
				// failure marks the file CORRUPTED and reports -1 byte counts to the listener.
				if (downloadResult != null){//an error occurred during download
					packageStateHash.put(downloadParam.getFileType(),EnumDownloadFileState.CORRUPTED); 

					if (listener != null) {
						listener.downloadDidFinished(packageId, downloadParam.getFileType(),-1,-1,false);
					}

					MiLABXDataHandler.Database.updateOnDownloadEnd(packageId, downloadParam.getFileType(),totalBytesExpected,totalBytesDownloaded,false);
					
				} else { //download finished successfully
					 // Success also requires a file at getFilePathOnSdCard. Otherwise the file is
					 // marked NOT_EXIST and reported as not finished.
					 if (new File(downloadParam.getFilePathOnSdCard()).exists()){
						 packageStateHash.put(downloadParam.getFileType(),EnumDownloadFileState.FULLY_EXIST); 
						 MiLABXDataHandler.Database.updateOnDownloadEnd(packageId, downloadParam.getFileType(),totalBytesExpected,totalBytesDownloaded,true);

						if (listener != null) {
							listener.downloadDidFinished(packageId, downloadParam.getFileType(),totalBytesExpected,totalBytesDownloaded,true);
						}
					 } else { 
						 //the download location was not found
						 packageStateHash.put(downloadParam.getFileType(),EnumDownloadFileState.NOT_EXIST);
						 MiLABXDataHandler.Database.updateOnDownloadEnd(packageId, downloadParam.getFileType(),totalBytesExpected,totalBytesDownloaded,false);

							if (listener != null) {
								listener.downloadDidFinished(packageId, downloadParam.getFileType(),totalBytesExpected,totalBytesDownloaded,false);
							}
						}
				} 
			 } catch (Exception ex){
				 
				 // Reached when the listener or the database call throws. The state map keeps
				 // whatever was written last for this file type.
				 MiLABXDataHandler.Database.updateOnDownloadEnd(packageId, downloadParam.getFileType(),totalBytesExpected,totalBytesDownloaded,false);
				 if (listener != null) {
					 listener.downloadDidFinished(packageId, downloadParam.getFileType(),-1,-1,false);
				 }
			 }
			 
		 }
		// Returns 1 even when files failed or the loop stopped early.
		return 1;
	}
	
	 @Override
	 protected void onPostExecute(Integer isSuccesful) 
     {
		 // Runs on the UI thread only after a normal finish, since AsyncTask calls onCancelled
		 // instead after a cancel. Freeing the slot lets the next start create a new task.
		 asyncFileDownloadTaskPool.remove(packageId);
     }
	 
	 @Override
	 protected void onPreExecute() 
	 {
		 // Runs on the UI thread before doInBackground. An existing map is reused, so the results
		 // of earlier tasks for the package are kept and overwritten only per file type.
		 packageStateHash = packageState.get(packageId);
		 if (packageStateHash == null)
		 {
			 packageStateHash = new ConcurrentHashMap<AppUtils.EnumStoreFileTypes, EnumDownloadFileState>();
			 packageState.put(packageId, packageStateHash);
		 }
		 totalBytesDownloaded = 0;
	 }
	 
	@Override
    protected void onProgressUpdate(MiLABXDownloadFileParams... params) 	
	{
		if (listener != null){
			// The count includes resumed bytes because the param counter starts at the resumed
			// length. For example, 1000 bytes resumed plus one 4096-byte read reports 5096 against
			// the full-size totalBytesExpected.
			totalBytesDownloaded =(int) params[0].getTotalBytesDownloaded();

			listener.downloadDidProgress(packageId, params[0].getFileType(),totalBytesExpected,totalBytesDownloaded);
		}
	}
	
	/**
	 * AsyncTask calls this overload after a cancel. It does not chain to the no-argument version,
	 * so the listener receives a single en_All finish with didFinish true.
	 */
	@Override
	 protected void onCancelled(Integer result) {
		
		listener.downloadDidFinished(packageId,AppUtils.EnumStoreFileTypes.en_All,-1,-1,true);
		// onPostExecute is skipped after a cancel, so the pool entry is removed here instead.
		MiLABXDownloadManager.this.destroyDownloadTaskForWorkbook(packageId);
	 }
	 
	 @Override
	 protected void onCancelled() {
		
		listener.downloadDidFinished(packageId,AppUtils.EnumStoreFileTypes.en_All,-1,-1,true);
		MiLABXDownloadManager.this.destroyDownloadTaskForWorkbook(packageId);
	 }

	 /*******
	  * http download related methods
	  *******/
	  private String downloadFileFromServer(Context context,MiLABXDownloadFileParams param){
		  
		  // Returns null on success or an error text on failure. Every exception is caught and
		  // turned into its text, so nothing propagates to doInBackground.
		  String urlStr = param.getDownloadUrl();
		 
		  String savedFilePath = param.getFileNameAfterDownload();
		  String pathOnEx = param.getFilePathOnSdCard();
		  String ext = "";
		  // The extension follows the file type. en_All and any other type get none.
		  switch (param.getFileType()) {
			case en_activityIcon:
				ext = ".png";
				break;
			case en_activityResourcesArchive:
				ext = ".zip";
				break;
			case en_Thumb1:
				ext = ".png";
				break;
			case en_Thumb2:
				ext = ".png";
				break;
			case en_Thumb3:
				ext = ".png";
				break;
			default:
				break;
		}
		 
		  savedFilePath += ext;
		  long resumedFileLength = 0;
		  // Only spaces are percent-encoded. Other characters in the URL pass through unchanged.
		  urlStr = urlStr.replaceAll(" ", "%20");

 		 OutputStream currentOutputStream = null;
 		 InputStream  currentInputStream = null;
		  HttpURLConnection currentConnection = null;
	    try {
	        URL downloadUrl = new URL(urlStr);
	        currentConnection = (HttpURLConnection) downloadUrl.openConnection();
	        currentConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
	        // This first request has no Range header, so it yields the full Content-Length and the
	        // server's Last-Modified.
	        currentConnection.connect();
	        
			 //first ping without range property to get the full file size.
	        param.setFileExpectedSize(currentConnection.getContentLength());
	        totalBytesExpected =  currentConnection.getContentLength();
	        totalBytesDownloaded = 0;
			boolean doAppend = true;
			// When the download is forced or the server date differs from the stored one, the file
			// is rewritten from the start. Otherwise the code tries to resume.
			if (isDownloadFromScratch(param, currentConnection))
			{
				doAppend = false;
				param.setTotalBytesDownloaded(0);
			}
			else {
				currentConnection.disconnect();

				// Resumes from the current local file size. For example, 1500 bytes on disk give
				// the header "bytes=1500-".
				resumedFileLength = AppUtils.getFileLength(context, pathOnEx, savedFilePath);
				currentConnection = (HttpURLConnection) downloadUrl.openConnection();
				currentConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
				currentConnection.setRequestProperty("Range", "bytes=" + resumedFileLength + "-");
				currentConnection.connect();

				// A 416 reply means the range start is not within the server file, for example
				// when the local file is already complete or larger. The request is then repeated
				// without Range and the file is rewritten.
				if (currentConnection.getResponseCode() == 416){ //verify local part exists . if not, we will reload from scratch
					currentConnection.disconnect();
					currentConnection = (HttpURLConnection) downloadUrl.openConnection();
					currentConnection.setReadTimeout(READ_TIME_OUT_MILLIS);

					currentConnection.connect();
					doAppend = false;

				} else if (currentConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// The server ignored the Range header and sent the whole file, so the local
					// file is overwritten and counting restarts at 0.
					doAppend = false;
					param.setTotalBytesDownloaded(0);
				} else {
					// Any other reply, normally 206, keeps the existing bytes and starts the
					// counter at the resumed length. Codes other than 200 or 206 fail below.
					param.setTotalBytesDownloaded(resumedFileLength);
				}
			}

	        if (currentConnection != null){
	            // Accepts both 200 and 206, since a Range request can be answered either way.
	            // After a 200 reply to a Range request, doAppend is false, so the full body
	            // replaces the bytes already on disk.
	            if (currentConnection.getResponseCode() == HttpURLConnection.HTTP_OK || currentConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
	            {
			        // Stores the server's current Last-Modified in the param.
			        param.setLastModDateOnDownloadServer(currentConnection.getLastModified());
					if (listener != null){
						listener.downloadDidStarted(param.getPackageId(), param.getFileType(),totalBytesExpected,(int)param.getTotalBytesDownloaded());
					}
					long lastPublishTS = System.currentTimeMillis();

	                currentOutputStream =  new BufferedOutputStream(openFileOutputStream(pathOnEx,savedFilePath,doAppend));
	                currentInputStream =  new BufferedInputStream(currentConnection.getInputStream());
	
	                int count;
	                // The loop stops at end of stream or on cancel. A cancelled transfer leaves
	                // the bytes written so far in the file, which a later run may resume from.
	                while ((count = currentInputStream.read(data)) != -1 &&!isCancelled()) {
	                    currentOutputStream.write(data, 0, count);
			            param.setTotalBytesDownloaded(param.getTotalBytesDownloaded()+count);
			            
			            long curTS = System.currentTimeMillis();
			            // Publishes only when more than 500 ms have passed since the last publish.
			            // The call after the loop makes sure the listener sees the final count.
			            if ((curTS - lastPublishTS) > MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS) 
			            {
					        publishProgress(param);
					        lastPublishTS = curTS;
			            }
	                }
	                publishProgress(param);
	                if (isCancelled()) return "download cancelled";
	                currentOutputStream.flush();
                }
	            else
	            {
	                return "download file from server failed: response code:" +  currentConnection.getResponseCode() + " url: "+ urlStr;
	            }
	        }
	        else
	        {
	            return "Error: Cannot establish connection - connection is null...";
	        }
	    } catch (Exception e){
	        return  e.toString();
	    }
	    finally {
	    	// A stream left null makes close throw, and that exception is ignored here. Closing
	    	// the buffered output stream flushes any bytes still in its buffer.
	    	try{currentOutputStream.close();}	catch(Exception ex){}
	    	try {currentInputStream.close();}	catch(Exception ex){}
	    	try {if (currentConnection != null) currentConnection.disconnect();} catch (Exception ex){}
	    }
		return null;
	  }
	  
		/**
		 * A null path writes into app-private internal storage. There, MODE_APPEND resumes and
		 * mode 0 truncates. Otherwise a trailing separator is added, missing directories are
		 * created and the file is opened in append or truncate mode. Returns null when the file
		 * cannot be opened.
		 */
		private OutputStream openFileOutputStream(String path,String fileName,boolean append) {
			
			 Context context = MiLABXApplication.sharedInstance().getApplicationContext();
			 if (path == null){ //means to save it in the internal memory
				 try {
					 if (append) return context.openFileOutput(fileName, Context.MODE_APPEND);
					 else return context.openFileOutput(fileName, 0);
			 	}catch (FileNotFoundException e) {
				 
				 	return null;
			 	}
			 } else {
				 if (!path.endsWith(File.separator)) path+= File.separator;
				 		File pathFile = new File(path);
				 		if (!pathFile.exists()) pathFile.mkdirs();
		            try {
		                return new FileOutputStream(path+fileName,append);
		            } catch (FileNotFoundException e) {
		                // probably the file could not be created?
		                return null;
		            }
			 }
		}
		

		/**
		 * checks weather the download should start from the scratch. in any of the following 2 cases should be considered as true:
		 * 	1.	the forceDownloadFromScratch variable is true
		 *  2.	the last modification date value from the server is different from the last modification date of the last download 
		 * @param param
		 * @param responseConn
		 * @return	true if should download from scratch 
		 * 			false otherwise.
		 */
		private boolean isDownloadFromScratch(MiLABXDownloadFileParams param, HttpURLConnection responseConn) {
			
			// A forced download always rewrites the file, whatever the dates say.
			if (param.isForceDownloadFromScratch()) return true;
				
			Context context = MiLABXApplication.sharedInstance().getApplicationContext();
			long lastModDateOnServer = responseConn.getLastModified();
			long lastModDateOnDownloadServer = param.getLastModOnDownloadServer();
			// True when the dates differ, meaning the file must be rewritten. getLastModified
			// gives 0 when the header is missing, so a stored 0 with no header on the server
			// resumes instead.
			boolean isLastModifiedDateStateCorrect = lastModDateOnDownloadServer != lastModDateOnServer ;
			
			return  isLastModifiedDateStateCorrect;
		}

		/**
		 * Applied to every connection as a read timeout only. No connect timeout is set, so
		 * connecting uses the platform default.
		 */
		private final static int READ_TIME_OUT_MILLIS = 10000;
 
}



}
