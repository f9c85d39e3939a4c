/*
 * Holds one strip of video entries: its gravity, heading text, padding flag and list of path
 * strings, each set once in the constructor and read back through getters.
 */
package fourier.milab.ui.workbook.activity.viewer.adapter;

import java.util.List;

/**
 * One strip of workbook videos (file paths) in a MiLABXVideoSnapAdapter.
 */
public class MiLABXVideoSnap {
    private final int mGravity;
    private final String mText;
    private final boolean mPadding;
    /**
     * The caller's list is stored as passed, not copied, so later changes to it show through
     * getApps.
     */
    private final List<String> mApps;

    public MiLABXVideoSnap(int gravity, String text, boolean padding, List<String> apps) {
        mGravity = gravity;
        mText = text;
        mPadding = padding;
        mApps = apps;
    }

    public int getGravity() {
        return mGravity;
    }

    public String getText() {
        return mText;
    }

    public boolean getPadding() {
        return mPadding;
    }

    public List<String> getApps() {
        return mApps;
    }
}
