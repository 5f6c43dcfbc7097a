// Stand-in for the host platform: the properties of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    /** The property of that name, ignoring case, or null. */
    public DynamicProperty get(String name) {
        return stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean containsKey(String name) {
        return stream().anyMatch(p -> p.getName().equalsIgnoreCase(name));
    }
}
