// Stand-in for the host platform: writes data entities to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
        return dataEntities;
    }

    /** Saves data entities of the given type. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            Store.save((DynamicObject) dataEntity);
        }
        return dataEntities;
    }

    /** Writes data entities that are already stored, under their pks. */
    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
