package fourier.libui.listview.MultiLevelListView;

/**
 * Where a row sits in the tree: its depth (0 for the top level), whether it can open, whether its
 * children are shown, and how many children it has.
 */
public interface ItemInfo {

    /**
     * Depth from the top level; children are one more than their parent.
     */
    int getLevel();

    boolean isExpandable();

    boolean isExpanded();

    int getChildrenCount();
}
