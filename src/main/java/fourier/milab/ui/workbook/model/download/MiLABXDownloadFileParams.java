package fourier.milab.ui.workbook.model.download;

import android.os.Parcel;
import android.os.Parcelable;

import fourier.milab.ui.utils.AppUtils;

/*note: if we also download some other info - then just add it here*/
public class MiLABXDownloadFileParams implements Parcelable, Comparable<MiLABXDownloadFileParams> 
{
	
	public final static Creator<MiLABXDownloadFileParams> CREATOR = new Creator<MiLABXDownloadFileParams>() 
	{
        @Override
        public MiLABXDownloadFileParams createFromParcel(final Parcel source)
        {
            return new MiLABXDownloadFileParams(source);
        }
        @Override public MiLABXDownloadFileParams[] newArray(final int size)
        {
            return new MiLABXDownloadFileParams[size];
        }
    };


	
	
	// url address to download
	private String mDownloadUrl; 

	// the file name after download
	private String mFileNameAfterDownload; 
	
	// the id of the file
	private int mID; 
	
	// the id of the package
	private String mPackageId;
	
	// path on the SD Card
	private String mFilePathOnSdCard = null;
	
	// unzip the file after download
	private boolean mUnzipAfterDownload = false; 
	
	// parent download handler params
	private MiLABXDownloadHandlerParams mHandlerParams;
	
	// indicates a critical file - and thus should be downloaded in top priority
	private boolean mIsTopPriority = false;

	// expected total file size
	private long mFileExpectedSize = 0;
	
	// total bytes downloaded
	private long mTotalBytesDownloaded = 0;

	// indicates if we reached at a stage of download
	private boolean mIsDownloading;
	
	private AppUtils.EnumStoreFileTypes mFileType;
	
	// force to download from scratch
	private boolean mForceDownloadFromScratch;
	
	// download priority index -> 0 is the highest priority
	private int mPriority;
	
	private long mLastModDateOnDownloadServer;
	
	// indicates if the file was successfully downloaded from the server
	private boolean mIsEndedSuccessfully;
	



	/**
	 * Used only by CREATOR; fields come back in writeToParcel order.
	 */
	private MiLABXDownloadFileParams (Parcel parcel)
	{
		readFromParcel (parcel);
	}
	boolean isForceDownloadFromScratch() 
	{
		return mForceDownloadFromScratch;
	}
	void setForceDownloadFromScratch(boolean mForceDownloadFromScratch) 
	{
		this.mForceDownloadFromScratch = mForceDownloadFromScratch;
	}
	
	final void setIsDownloadEndedSuccessfully (boolean isDownloadEndedSuccessfully)
	{
		mIsEndedSuccessfully = isDownloadEndedSuccessfully;
	}
	
	final public boolean isDownloadEndedSuccessfully ()
	{
		return mIsEndedSuccessfully;
	}
	
	
	/**
	 * totalDwnldOnPrev lets a partial download resume, so leftBytesToDownload starts below the
	 * full size.
	 */
	public MiLABXDownloadFileParams (int id, String packageId, MiLABXDownloadHandlerParams handlerParams, int priority, String url, String filePathOnSdCard, String fileNameAfterDownload, long fileExpectedFullSize, AppUtils.EnumStoreFileTypes fileType, long totalDwnldOnPrev)
	{
		mID = id;
		mPackageId = packageId;
		setHandlerParams(handlerParams);
		setDownloadUrl (url); 
		setFileNameAfterDownload (fileNameAfterDownload);
		setFileExpectedSize (fileExpectedFullSize);
		mFilePathOnSdCard = filePathOnSdCard;
		mFileType = fileType;
		mPriority = priority;
		
		// bytes already downloaded previously
		setTotalBytesDownloaded(totalDwnldOnPrev); 
	}

	/**
	 * Example: an expected size of 1000 with 400 already downloaded leaves 600. It goes negative
	 * if more bytes arrive than expected.
	 */
	public long leftBytesToDownload ()
	{
		return (getFileExpectedSize () - mTotalBytesDownloaded); 
	}
	
	/**
	 * Two params with the same URL are equal even if their ids or paths differ. hashCode is not
	 * overridden to match.
	 */
	@Override
	public boolean equals (Object obj)
	{
		// the object is not of that type - therefore can't compare - return false
		if (obj instanceof MiLABXDownloadFileParams == false)
			return false;
		
		// compare further the items - return the comparison
		return (this.getDownloadUrl().equals(((MiLABXDownloadFileParams)obj).getDownloadUrl()));
	}
		
	
	public String getFileUrl () {  return getDownloadUrl ();  }
	
	// get full size of the file (for download manager)
	public long getFileExpectedSize () {  return mFileExpectedSize;  }
	
	// get total downloaded bytes (for download manager)
	public long getTotalBytesDownloaded () {  return mTotalBytesDownloaded;  }

	void setTotalBytesDownloaded (long bytesDownloaded)
	{
		mTotalBytesDownloaded = bytesDownloaded;
	}
	
    /**
     * The order here must match readFromParcel exactly. The package id, handler params,
     * top-priority and success flags are not written, so they come back as defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt (mID);
        dest.writeByte ((byte) (mUnzipAfterDownload ? 1 : 0));
        dest.writeString(getDownloadUrl());
        dest.writeString(getFileNameAfterDownload());
        dest.writeString(mFilePathOnSdCard);
        dest.writeLong(getFileExpectedSize ());
        dest.writeLong(mTotalBytesDownloaded);
        dest.writeByte ((byte) (mIsDownloading ? 1 : 0));
        dest.writeSerializable(mFileType);
        dest.writeByte ((byte) (mForceDownloadFromScratch ? 1 : 0));
        dest.writeInt(mPriority);
        dest.writeLong(mLastModDateOnDownloadServer);
    }
    
    public void readFromParcel (Parcel source)
    {
    	 mID = source.readInt();
    	 mUnzipAfterDownload = source.readByte() != 0;
    	 setDownloadUrl (source.readString());
    	 setFileNameAfterDownload (source.readString());
    	 mFilePathOnSdCard = source.readString();
    	 setFileExpectedSize (source.readLong());
    	 mTotalBytesDownloaded = source.readLong();
    	 mIsDownloading = source.readByte() == 1;
    	 mFileType =  (AppUtils.EnumStoreFileTypes) source.readSerializable();
    	 mForceDownloadFromScratch = source.readByte() == 1;
    	 mPriority = source.readInt();
    	 mLastModDateOnDownloadServer = source.readLong();
    }


	@Override
	public int describeContents() 
	{
		
		return 0;
	}
	
	public boolean isDownloading() 
	{
		return mIsDownloading;
	}
	
	public void setDownloading(boolean mIsDownloading) 
	{
		this.mIsDownloading = mIsDownloading;
	}
	public AppUtils.EnumStoreFileTypes getFileType() 
	{
		return mFileType;
	}
	
	/**
	 * A lower priority value sorts first. Example: priorities 0 and 3 give -3, so the first file
	 * comes earlier.
	 */
	@Override
	public int compareTo(MiLABXDownloadFileParams another) 
	{
		// if priority is different - that's great - this is all ... return the difference
		final int dif = (this.getPriority() - another.getPriority());
		if (dif != 0)
			return dif;
	
		// The switch uses this object's type only; another's type is not checked.
		switch (mFileType)
		{
		case en_activityResourcesArchive:
			// Archives with fewer bytes left come first; the long difference is cast to int and
			// can wrap for very large gaps.
			return (int) (this.leftBytesToDownload() - another.leftBytesToDownload());

		case en_activityIcon:
		case en_activityNavIcon:
		case en_topicNavIcon:
		case en_topicsIcon:
			// keep icons in their id order
			return (mID - another.mID);

		default:
			break;
		}
		
		// Files of other types with equal priority are treated as equal in order.
		return 0;
	}
	public int getId() 
	{
		return mID;
	}
	
	/**
	 * The top-priority flag overrides the stored priority with 0, the highest.
	 */
	public int getPriority () 
	{
		if (mIsTopPriority)
			return 0;
		
		return mPriority;
	}
	
	public long getLastModOnDownloadServer() 
	{
		return mLastModDateOnDownloadServer;
	}
	
	public void setLastModDateOnDownloadServer (long fileDate) 
	{
		mLastModDateOnDownloadServer = fileDate;
	}
	
	
	public String getPackageId() 
	{
		return mPackageId;
	}
	
	public void setFileExpectedSize (long expectedFileSize)
	{
		mFileExpectedSize = expectedFileSize;
	}
	// mark as top priority download
	void setTopPriority (boolean isTopPriority)
	{
		mIsTopPriority = isTopPriority;
	}
	
	String getFilePathOnSdCard() 
	{
		return mFilePathOnSdCard;
	}
	MiLABXDownloadHandlerParams getHandlerParams() 
	{
		return mHandlerParams;
	}
	void setHandlerParams(MiLABXDownloadHandlerParams mHandlerParams) 
	{
		this.mHandlerParams = mHandlerParams;
	}


	String getDownloadUrl() 
	{
		return mDownloadUrl;
	}
	void setDownloadUrl(String mDownloadUrl) 
	{
		this.mDownloadUrl = mDownloadUrl;
	}
	String getFileNameAfterDownload() 
	{
		return mFileNameAfterDownload;
	}
	void setFileNameAfterDownload(String mFileNameAfterDownload) 
	{
		this.mFileNameAfterDownload = mFileNameAfterDownload;
	}
}
