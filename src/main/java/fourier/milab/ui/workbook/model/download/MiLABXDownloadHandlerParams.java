package fourier.milab.ui.workbook.model.download;

import android.os.Handler;

/**
 * Bundles the Handler with the message what-codes used to report each download stage.
 */
public class MiLABXDownloadHandlerParams
{
	// our main handler
	Handler mHandler;
	// msg ID for: "download started"
	int mDownloadStartedId; 
	// msg ID for: "progressively reporting download progress"
	int mDownloadProgressId; 
	// msg ID for: "download paused"
	int mDownloadPaused;
	// msg ID for: "download ended"
	int mDownloadEndedId;

	public MiLABXDownloadHandlerParams (Handler handler, int downloadStartedId, int downloadProgressId, int downloadPaused, int downloadEndedId)
	{
		mHandler = handler;
		mDownloadStartedId = downloadStartedId;
		mDownloadProgressId = downloadProgressId;
		mDownloadPaused = downloadPaused;
		mDownloadEndedId = downloadEndedId;
	}

	
}
