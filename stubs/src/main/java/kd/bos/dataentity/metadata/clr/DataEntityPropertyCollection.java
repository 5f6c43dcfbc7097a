// Stand-in for the host platform: the properties of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private final DynamicObjectType type;

    public DataEntityPropertyCollection(DynamicObjectType type, Collection<DynamicProperty> properties) {
        super(properties);
        this.type = type;
    }

    /** The property of that name, ignoring case, or null. */
    public DynamicProperty get(String name) {
        return type.getProperty(name);
    }

    public boolean containsKey(String name) {
        return type.getProperty(name) != null;
    }
}
