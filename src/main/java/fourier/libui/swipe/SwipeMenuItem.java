package fourier.libui.swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One button of a row's swipe menu: a background, an icon and a width in pixels. A disabled item
 * is shown but does not react to taps.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable mBackground;
    private Drawable mIcon;
    private int mWidth;
    private boolean mEnabled = true;
    private SwipeMenu mMenu;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
        changed();
    }

    public void setIcon(int resId) {
        mIcon = ContextCompat.getDrawable(mContext, resId);
        changed();
    }

    public void setWidth(int width) {
        mWidth = width;
        changed();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        changed();
    }

    Drawable getBackground() {
        return mBackground;
    }

    Drawable getIcon() {
        return mIcon;
    }

    int getWidth() {
        return mWidth;
    }

    boolean isEnabled() {
        return mEnabled;
    }

    void setMenu(SwipeMenu menu) {
        mMenu = menu;
    }

    private void changed() {
        if (mMenu != null) {
            mMenu.itemChanged();
        }
    }
}
