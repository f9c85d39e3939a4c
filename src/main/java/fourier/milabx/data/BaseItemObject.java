/*
 * A tree node that keeps a parent, fixed at construction, and an ordered list of child nodes that
 * holds no duplicates.
 */
package fourier.milabx.data;

import java.util.ArrayList;
import java.util.List;

public class BaseItemObject {
    private BaseItemObject mParent;
    private List<BaseItemObject> mChildren;

    public BaseItemObject(BaseItemObject parent) {
        mParent = parent;
        mChildren = new ArrayList<BaseItemObject>();
    }

    public List<BaseItemObject> children() {
        return mChildren;
    }

    public int getChildrenCount() {
        return mChildren.size();
    }

    /**
     * Duplicates are found with contains, which uses equals. The child's own parent is not changed
     * here.
     */
    public void addChild(BaseItemObject item) {
        if (mChildren.contains(item)) {
            return;
        }
        mChildren.add(item);
    }

    public void removeChild(BaseItemObject item) {
        mChildren.remove(item);
    }

    public void removeAllChildren() {
        mChildren.clear();
    }

    public BaseItemObject getParent() {
        return mParent;
    }
}
