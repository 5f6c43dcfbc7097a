// Stand-in for the host platform: the ORM's id generator.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** New unique ids from the store's counter. */
    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }
}
