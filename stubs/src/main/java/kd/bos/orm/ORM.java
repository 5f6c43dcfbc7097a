// Stand-in for the host platform: the ORM's id generator.
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** New unique ids from the store's counter. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
