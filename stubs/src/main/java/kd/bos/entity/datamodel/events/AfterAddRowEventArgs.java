// Stand-in for the host platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterAddRowEventArgs {
    private final DynamicProperty entryProp;

    public AfterAddRowEventArgs(DynamicProperty entryProp) {
        this.entryProp = entryProp;
    }

    public DynamicProperty getEntryProp() {
        return entryProp;
    }
}
