// Stand-in for the host platform: an entry of an entity; its rows have their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(DynamicObjectType parent, String name, String caption) {
        super(parent, name, Kind.ENTRY, null, caption);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
