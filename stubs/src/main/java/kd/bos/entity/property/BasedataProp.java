// Stand-in for the host platform: a basedata field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {
    public BasedataProp(DynamicObjectType parent, String name, String refEntity, String caption) {
        super(parent, name, Kind.BASEDATA, refEntity, caption);
    }

    /** The default record of the field. */
    public Object getDefValue2() {
        return getDefValue();
    }
}
