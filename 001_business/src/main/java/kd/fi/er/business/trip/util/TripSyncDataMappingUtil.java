/*
 * Keeps er_tripsync_datamapping rows that link an internal data id (innerdataid) to an external id
 * (outdataid) for one server and data type. saveTripSyncDataMapping reads the stored mappings for
 * the batch's server and data type and builds one fresh object per model. When a model's
 * innerdataid is already mapped, the object gets the stored primary key. Unmapped rows are then
 * inserted and mapped rows updated. Every lookup goes through getDataMappingMapByFilter, which
 * loads the entity from cache and drops rows whose outdataid is 0.
 */
package kd.fi.er.business.trip.util;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

public class TripSyncDataMappingUtil {

    private static Log logger = LogFactory.getLog(TripSyncDataMappingUtil.class);
    public static final String ORG = "bos_org";//组织机构标识
    public static final String USER = "bos_user";//用户标识
    public static final String TRIPREQ = "er_tripreq";//行程申请单标识
    public static final String DAILYVEHICLE = "er_dailyvehicle";//每日用车标识

    /**
     * @description TripSyncDataMapping新增or更新
     */
    public static void saveTripSyncDataMapping(List<TripSyncDataMappingModel> dataMappingList) {
        // Null or empty input writes nothing. A non-empty list must share one server and one data
        // type, because both lookups below take them from the first element only.
        if (dataMappingList == null || dataMappingList.size() < 1) return;
        // Metadata for the mapping entity, used to build every object below and passed as the
        // target type of the insert.
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");
        // Keyed by innerdataid for the rows' data type. Rows found here count as existing and are
        // sent to update.
        HashMap<Object, Object> mappingData = getIdDataMappingMap(dataMappingList.get(0).getServer(), dataMappingList.get(0).getDatatype());
        // Keyed by innerdataid with the stored primary key as value, built from the same filter
        // and key column as mappingData.
        HashMap<Object, Object> idMappingData = getMappingDataId(dataMappingList.get(0).getServer(), dataMappingList.get(0).getDatatype());
        List<DynamicObject> dynamicObjects=new LinkedList<>();
        dataMappingList.stream().forEach(dataMapping-> {
            DynamicObject dataMappingInfo = new DynamicObject(billType);
            dataMappingInfo.set("server", dataMapping.getServer());
            dataMappingInfo.set("datatype", dataMapping.getDatatype());
            if (!mappingData.containsKey(dataMapping.getInnerdataid())) {
                // createtime is copied only for rows not yet mapped, so an updated row does not
                // carry the model's value.
                dataMappingInfo.set("createtime", dataMapping.getCreatetime());
            }
            // modifytime gets the current time on every row, new or updated.
            dataMappingInfo.set("modifytime", new Date());
            if (dataMapping.getNumber() != null) {
                dataMappingInfo.set("number", dataMapping.getNumber());
            }
            if (dataMapping.getInnerdataid() != null) {
                dataMappingInfo.set("innerdataid", dataMapping.getInnerdataid());
            }
            if (dataMapping.getOutdataid() != null) {
                dataMappingInfo.set("outdataid", dataMapping.getOutdataid());
            }
            //既有内部基础资料id对应的id，就赋值
            if (idMappingData.containsKey(dataMapping.getInnerdataid())) {
                // The stored primary key makes this object refer to the existing row, so the
                // update call below targets that row.
                dataMappingInfo.set("id", idMappingData.get(dataMapping.getInnerdataid()));
            }
            dynamicObjects.add(dataMappingInfo);
        });

        if(dynamicObjects.size()>0) {
            List<DynamicObject> updateDynamicObjects = new LinkedList<>();
            List<DynamicObject> newAddDynamicObjects = new LinkedList<>();
            logger.info("Line 57 待新增数据" + dynamicObjects);
            dynamicObjects.forEach(dynamicObject -> {
                // The two checks are complementary, so each object lands in exactly one list. A
                // stored mapping whose outdataid is 0 is filtered out of mappingData, so a row
                // with that innerdataid is treated as new.
                if (mappingData.containsKey(dynamicObject.get("innerdataid"))) {
                    updateDynamicObjects.add(dynamicObject);
                }
                if (!mappingData.containsKey(dynamicObject.get("innerdataid"))) {
                    newAddDynamicObjects.add(dynamicObject);
                }
            });
            //新增非内置id的
            SaveServiceHelper.save(billType, newAddDynamicObjects.toArray());
            //更新内置id的
            SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
        }
    }

    @Deprecated
    public static HashMap<Object, Object> getNumDataMappingMap(String server, String dataType) {
        // Maps number to outdataid. When several rows share a number, whichever is put last into
        // the HashMap wins, and the cache map's iteration order decides which that is.
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        //number mapping outdataid
        return (HashMap<Object, Object>) getDataMappingMapByFilter(uFilter, "number", "outdataid");
    }

    @Deprecated
    public static HashMap<Object, Object> getIdDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        //innerdataid mapping outdataid
        return (HashMap<Object, Object>) getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
    }


    /**
     * keyProp and valueProp must be among the loaded columns: id, datatype, number, innerdataid
     * and outdataid. Example: keyProp innerdataid and valueProp id turn rows (id 7, innerdataid
     * 100) and (id 8, innerdataid 101) into {100=7, 101=8}.
     */
    public static Map<Object, Object> getDataMappingMapByFilter(QFilter uFilter, String keyProp, String valueProp) {
        // Adds outdataid != 0 to the caller's filter, so no returned map holds a row without an
        // external id.
        uFilter = uFilter.and(new QFilter("outdataid", "!=", 0L));
        QFilter[] qFilters = {uFilter};
        Map<Object, DynamicObject> objectDynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache(
                        "er_tripsync_datamapping", "id,datatype,number,innerdataid,outdataid", qFilters);
        if (objectDynamicObjectMap == null || objectDynamicObjectMap.size() < 1) {
            // Both branches build a HashMap, which keeps the callers' casts to HashMap valid.
            return new HashMap<>();
        } else {
            Map<Object, Object> dataMappingMap = new HashMap<>(2);
            objectDynamicObjectMap.values().stream()
                    .forEach(mapping -> dataMappingMap.put(mapping.get(keyProp), mapping.get(valueProp)));
            return dataMappingMap;
        }
    }


    public static HashMap<Object, Object> getMappingDataId(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        return (HashMap<Object, Object>) getDataMappingMapByFilter(uFilter, "innerdataid", "id");
    }

}
