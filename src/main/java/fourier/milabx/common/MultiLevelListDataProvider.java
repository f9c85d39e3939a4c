/*
 * Supplies a multi-level list with its top-level items, tells whether an item expands, and gives
 * an item's child items.
 */
package fourier.milabx.common;

import fourier.milabx.data.BaseItemObject;

import java.util.List;

public interface MultiLevelListDataProvider {

    public List<BaseItemObject> dataSource();

    public boolean isExpandable(BaseItemObject baseItemObject);

    public List<BaseItemObject> getSubItems(BaseItemObject baseItemObject);
}
