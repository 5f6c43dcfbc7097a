// Stand-in for the host platform: rows of an entry were deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterDeleteRowEventArgs {
    private final DynamicProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(DynamicProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public DynamicProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs.clone();
    }
}
