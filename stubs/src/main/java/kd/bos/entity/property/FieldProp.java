// Stand-in for the host platform: a field of an entity. The module's metadata declares no default values.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(DynamicObjectType parent, String name, Kind kind, String refEntity, String caption) {
        super(parent, name, kind, refEntity, caption);
    }

    public Object getDefValue() {
        return null;
    }
}
