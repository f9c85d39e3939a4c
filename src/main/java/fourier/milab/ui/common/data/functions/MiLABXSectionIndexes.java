package fourier.milab.ui.common.data.functions;

/** Holds a section's index range and its straight line parameters */
public class MiLABXSectionIndexes
{
	//-------------------------------------------------------------- Declarations ---------------------------------------------------------------//
	private int mStartIndex;
	/**
	 * End of the section's index range, set only in the constructor.
	 */
	private int mEndIndex;
	/**
	 * Slope and intercept stay 0 until setStraightLineParams is called.
	 */
	private float mSlope;
	private float mYIntercept;
	//-------------------------------------------------------------------------------------------------------------------------------------------//
	
	/** Constructor */
	public MiLABXSectionIndexes(int startIndex, int endIndex)
	{ 
		this.mStartIndex = startIndex; 
		this.mEndIndex = endIndex; 
	}
	
	/** Returns the start index of the section */
	public int getStartIndex()
	{ 
		return mStartIndex; 
	}
	 
	/** Returns the end index of the section */
	public int getEndIndex()
	{ 
		return mEndIndex;     
	}

	/** Returns the slope of the straight line */
	public float getSlope()
	{ 
		return mSlope;        
	}

	/** Returns the Y intercept of the straight line */
	public float getYIntercept()
	{ 
		return mYIntercept;   
	}
	
	/** Sets the straight line parameters */
	public void setStraightLineParams(float slope, float yIntercept)
	{ 
		// Both values are set together, so slope and intercept always come from the same fit.
		this.mSlope = slope;
		this.mYIntercept = yIntercept; 
	}
}
