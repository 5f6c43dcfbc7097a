// Stand-in for the host platform: the rows of a multi-basedata field, each with its fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }
}
