package fourier.milab.ui.workbook.model.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/*
 * This class is used to hold few download file params together and
 * enable to compare them, actually will "hold" them as some sort of a
 * "package" and provide the sort of each of them easily
 * */

public class MiLABXDownloadPackageParams implements Parcelable, Comparable<MiLABXDownloadPackageParams> 
{
	public final static Creator<MiLABXDownloadPackageParams> CREATOR = new Creator<MiLABXDownloadPackageParams>() 
	{
        @Override
        public MiLABXDownloadPackageParams createFromParcel(final Parcel source)
        {
            return new MiLABXDownloadPackageParams(source);
        }
        @Override public MiLABXDownloadPackageParams[] newArray(final int size)
        {
            return new MiLABXDownloadPackageParams[size];
        }
    };
	
    // list of the files in this package
	private ArrayList<MiLABXDownloadFileParams> mFilesListInPackage = new ArrayList <MiLABXDownloadFileParams>();

	
	private MiLABXDownloadPackageParams (Parcel parcel)
	{
		readFromParcel (parcel);
	}

	public MiLABXDownloadPackageParams ()
	{
		
	}
	
	public void addFile (MiLABXDownloadFileParams params)
	{
		mFilesListInPackage.add(params);
	}
	
	/**
	 * Returns the index where the file now sits. An existing index is replaced, not shifted, and
	 * any index at or past the end appends.
	 */
	public int addFileAtIndex (int fileIndex, MiLABXDownloadFileParams params)
	{
		
		int id = -1;
		// if the file index is beyond the end of the list - append the file at the end
		if (fileIndex >= mFilesListInPackage.size())
		{
			mFilesListInPackage.add(params);
			id = mFilesListInPackage.size() - 1;
		}
		// we have here an index which exists in the array - so simply update the array
		else
		{
			mFilesListInPackage.set(fileIndex, params);
			id = fileIndex;
		}
		
		
		return id;
	}
	
	/**
	 * Returns the live list, so callers' changes alter this package.
	 */
	public ArrayList <MiLABXDownloadFileParams> getFilesInPkg ()
	{
		return mFilesListInPackage;
	}
	

	// packages are sorted by priority index (lower index first) and if priority is equal --> the comparison is made by
	// which package has the least bytes to download
	@Override
	public int compareTo(MiLABXDownloadPackageParams another) 
	{
		// if priority is different - that's great - this is all ... return the difference
		final int dif = (this.getPackagePriority() - another.getPackagePriority());
		if (dif != 0)
			return dif;

		// otherwise the distinction is made by the size left to download in the package
		return (int)(this.leftToDownloadInPkg() - another.leftToDownloadInPkg());
	}
	
	

	

	/**
	 * An empty package gets Integer.MAX_VALUE, so it sorts last. Subtracting that in compareTo can
	 * overflow when the other priority is negative.
	 */
	private int getPackagePriority ()
	{
		// set as infinity to begin with ....
		int priorityIndPckg = Integer.MAX_VALUE;
		
		for (MiLABXDownloadFileParams filePrmItm : mFilesListInPackage)
		{
			final int priority = filePrmItm.getPriority();
			
			if (priority < priorityIndPckg)
				priorityIndPckg = priority;
		}
		
		return priorityIndPckg;
	}
	
	private long leftToDownloadInPkg()
	{
		long leftBytes = 0;
		for (MiLABXDownloadFileParams filePrmItm : mFilesListInPackage)
			leftBytes += filePrmItm.leftBytesToDownload(); 
		
		return leftBytes;
	}
	
	
	@Override
    public void writeToParcel(Parcel dest, int flags) 
	{
        // The list is written as a Serializable, so every element must serialize that way;
        // Parcelable alone is not enough.
        dest.writeSerializable(mFilesListInPackage);
    }
    
    public void readFromParcel (Parcel source)
    {
    	mFilesListInPackage = (ArrayList<MiLABXDownloadFileParams>) source.readSerializable();
    }

	@Override
	public int describeContents() 
	{
		return 0;
	}
}
