// Stand-in for the host platform: queries over the in-memory store; results are flat rows keyed by the
// select names or their aliases, one row per entry row when an entry field is selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

/**
 * orderBys is ignored by every method here, so rows and pks come back in store order, unlike the
 * host platform, which sorts the results by it.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = Metadata.type(entityName);
        List<String[]> selects = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        String entry = null;
        for (String select : selectFields.split(",")) {
            String[] pathAndAlias = select.trim().split("(?i)\\s+as\\s+");
            String path = pathAndAlias[0].trim();
            String alias = pathAndAlias.length > 1 ? pathAndAlias[1].trim() : path;
            selects.add(new String[]{path, alias});
            if (rowType.getProperty(alias) == null) {
                rowType.addProperty(alias, DynamicProperty.Kind.ANY, null, null);
            }
            DynamicProperty head = type.getProperty(path.split("\\.")[0]);
            if (entry == null && path.contains(".") && head != null && head.getKind() == DynamicProperty.Kind.ENTRY) {
                entry = head.getName();
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : BusinessDataServiceHelper.find(type, null)) {
            List<DynamicObject> entryRows = entry == null || record.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                if (!QFilter.testAll(filters, record, entryRow)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] select : selects) {
                    List<Object> values = new ArrayList<>();
                    QFilter.collect(record, select[0].toLowerCase(Locale.ROOT).split("\\."), 0, entryRow, values);
                    row.set(select[1], values.get(0));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The pks of the matching records, at most top of them. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.find(Metadata.type(entityName), filters)) {
            if (pks.size() < top) {
                pks.add(record.getPkValue());
            }
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters)) {
            Map<String, Object> values = new HashMap<>();
            row.getDynamicObjectType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
            rows.add(values);
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(Metadata.type(entityName), filters).isEmpty();
    }
}
