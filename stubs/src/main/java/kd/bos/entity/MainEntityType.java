// Stand-in for the host platform: the type of a bill or basedata entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, DynamicProperty> getAllFields() {
        return collectFields(new LinkedHashMap<>());
    }
}
