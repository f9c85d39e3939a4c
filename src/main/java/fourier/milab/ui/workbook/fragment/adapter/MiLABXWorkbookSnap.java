/*
 * Holds one titled strip of workbook activities: an id, gravity, heading text, padding flag and
 * the activity list. The list is the only part that can be replaced after construction.
 */
package fourier.milab.ui.workbook.fragment.adapter;

import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.util.List;

/**
 * One titled strip of workbooks in a MiLABXWorkbookSnapAdapter.
 */
public class MiLABXWorkbookSnap {
    private final int mId;
    private final int mGravity;
    private final String mText;
    private final boolean mPadding;
    /**
     * Not final, unlike the other fields, because setApps swaps in a new list; the list is stored
     * as given, not copied.
     */
    private List<MiLABXDBHandler.Activity> mApps;

    public MiLABXWorkbookSnap(int id, int gravity, String text, boolean padding, List<MiLABXDBHandler.Activity> apps) {
        mId = id;
        mGravity = gravity;
        mText = text;
        mPadding = padding;
        mApps = apps;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public int getGravity() {
        return mGravity;
    }

    public boolean getPadding() {
        return mPadding;
    }

    public List<MiLABXDBHandler.Activity> getApps() {
        return mApps;
    }

    public void setApps(List<MiLABXDBHandler.Activity> apps) {
        mApps = apps;
    }
}
