/*
 * Holds a branch and two cursor positions, all set once in the constructor and only read
 * afterwards; nothing checks that the first cursor comes before the second.
 */
package fourier.milab.ui.common.data;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;

public class CursorSelectionData {

    private MiLABXDataBranch mBranch;
    private int mFirstCursor;
    private int mSecondCursor;

    public CursorSelectionData (MiLABXDataBranch branch, int firstCursor, int secondCursor) {

        mBranch = branch;

        mFirstCursor = firstCursor;
        mSecondCursor = secondCursor;
    }

    public int getFirstCursor () {
        return mFirstCursor;
    }

    public int getSecondCursor () {
        return mSecondCursor;
    }

    public MiLABXDataBranch getBranch () {
        return mBranch;
    }
}
