// Stand-in for the host platform: loads whole business records from the in-memory store, basedata resolved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every load here reads the in-memory store directly and ignores selectProperties, so whole
 * records come back, unlike the host platform, which loads only the selected properties and serves
 * the FromCache methods from its cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.record(Metadata.type(entityName), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Records by pk. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, Metadata.type(entityName)));
    }

    /** Records matching the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] records) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            found.put(record.getPkValue(), record);
        }
        return found;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(Metadata.type(entityName), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : new LinkedHashSet<>(java.util.Arrays.asList(pks))) {
            DynamicObject record = Store.record(type, pk);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    static List<DynamicObject> find(DynamicObjectType type, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : Store.records(type)) {
            if (QFilter.testAll(filters, record, null)) {
                found.add(record);
            }
        }
        return found;
    }
}
