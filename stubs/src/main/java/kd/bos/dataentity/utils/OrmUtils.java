// Stand-in for the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {
    /**
     * A copy of a data entity of that type: its values, with entries and multi-basedata rows copied
     * in depth (basedata still refers to the same records); the pks are cleared if asked.
     */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (DynamicProperty prop : ((DynamicObjectType) type).getProperties()) {
            Object value = source.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, row.getDynamicObjectType(), onlyDbProperty, clearPrimaryKeyValue));
                }
            } else {
                copy.set(prop.getName(), value);
            }
        }
        if (clearPrimaryKeyValue) {
            copy.setPkValue(0L);
        }
        return copy;
    }
}
