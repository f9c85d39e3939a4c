/*
 * Keeps a tree node whose parent is fixed at construction and whose children sit in a list.
 * addChild ignores a child that is already present, but it does not set that child's parent.
 */
package fourier.milab.ui.common.data;

import java.util.ArrayList;
import java.util.List;

public class BaseItemObject {

    private BaseItemObject mParent;
    private List<BaseItemObject> mChildren;

    public BaseItemObject (BaseItemObject parent){
        mParent = parent;
        mChildren = new ArrayList<>();
    }

    public List<BaseItemObject> children () {
        return mChildren;
    }

    public int getChildrenCount () {
        return mChildren.size();
    }

    public void addChild (BaseItemObject child) {
        if (mChildren.contains(child))
            return;

        mChildren.add(child);
    }

    public void removeChild (BaseItemObject child) {
        mChildren.remove (child);
    }

    public void removeAllChildren () {
        mChildren.clear();
    }

    public BaseItemObject getParent () {
        return mParent;
    }

}
