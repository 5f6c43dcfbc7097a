// Stand-in for the host platform: reads business data; the store resolves basedata when a field is
// set, so the references of data entities are already filled.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
