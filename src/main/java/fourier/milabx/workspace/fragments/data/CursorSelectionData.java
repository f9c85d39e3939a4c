package fourier.milabx.workspace.fragments.data;

import fourier.milabx.data.DataBranch;

/** Holds a branch and its two cursor positions */
public class CursorSelectionData
{
	//-------------------------------------------------------------- Declarations ---------------------------------------------------------------//
	private int mFirstCursor = -1;
	/**
	 * A value of -1 appears only while the object is being built; the constructor always replaces
	 * both cursors with the given values.
	 */
	private int mSecondCursor = -1;
	private DataBranch mBranch;
	//-------------------------------------------------------------------------------------------------------------------------------------------//
	
	/** Constructor */
	public CursorSelectionData(DataBranch branch, int firstCursor, int secondCursor)
	{
		// Stores the given branch and cursors as they are, with no range or null check.
		this.mBranch = branch;
		this.mFirstCursor = firstCursor;
		this.mSecondCursor = secondCursor;
	}
	
	/** Returns the first cursor */
	public int getFirstCursor()
	{
		return mFirstCursor;
	}
	
	/** Returns the second cursor */
	public int getSecondCursor()
	{
		return mSecondCursor;
	}
	
	/** Returns the branch */
	public DataBranch getBranch()
	{ 
		return mBranch; 
	}
}
