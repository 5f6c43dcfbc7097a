// Stand-in for the host platform: which base data an org may use. A record made by the org or by one of
// its parent orgs (`createorg`) is visible to it; base data made by no org is shared by all orgs.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (Metadata.type(entityName).getProperty("createorg") == null) {
            return new QFilter("1", "=", 1);
        }
        List<Object> orgs = new ArrayList<>();
        for (DynamicObject org = Store.loadRef("bos_org", orgId); org != null && !orgs.contains(org.getPkValue()); org = org.getDynamicObject("parent")) {
            orgs.add(org.getPkValue());
        }
        return new QFilter("createorg", "in", orgs).or(new QFilter("createorg", "is null", null));
    }

    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return new QFilter("id", "in", queryBaseDataFromCache(entityName, orgId, null, "id").keySet());
    }

    /** The visible records that also match the filter, by pk. */
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter, String selectFields) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, new QFilter[]{getBaseDataFilter(entityName, orgId), filter});
    }

    /** A filter on prop for the visible records, or null when the org sees none. */
    public static QFilter getBaseDataProFilter(String entityName, Long orgId, String prop) {
        List<Object> values = new ArrayList<>();
        queryBaseDataFromCache(entityName, orgId, null, prop).values().forEach(record -> values.add(record.get(prop)));
        return values.isEmpty() ? null : new QFilter(prop, "in", values);
    }
}
