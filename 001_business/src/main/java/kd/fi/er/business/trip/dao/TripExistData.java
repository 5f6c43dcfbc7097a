/*
 * Preloads, for one supplier, the people mapped to supplier user ids and the already-synced orders
 * and settlement bills, each keyed for lookup during generateData. The constructor does all
 * loading, so an instance is a snapshot. Daos add newly created bills to the order and settlement
 * maps so that later models in the same run reuse them.
 */
package kd.fi.er.business.trip.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

/**
 * 商旅订单同步的已有数据: 供应商用户映射的人员、已同步的订单与结算单, 由同一供应商同一类订单的订单Dao与结算单Dao共用
 */
public class TripExistData {
    private final String server;
    /** 供应商用户id -> 人员 */
    private final Map<String, DynamicObject> userMapping = new HashMap<>();
    /** 出行人工号 -> 人员 */
    private final Map<String, DynamicObject> travelerMapping = new HashMap<>();
    /** 订单号 -> 结算单 */
    private final Map<String, DynamicObject> checkingOrderMapping;
    /** 订单号 -> 订单 */
    public final Map<String, DynamicObject> orderDetailMapping;

    public TripExistData(String server, String orderEntity, String checkingEntity) {
        // Assigned first because loadByOrderNum filters on it.
        this.server = server;
        QFilter userFilter = new QFilter("server", "=", server);
        userFilter.and(new QFilter("datatype", "=", TripSyncDataMappingUtil.USER));
        // The keys are used as user ids in the id filter and looked up by user primary key below,
        // so they hold inner ids and the values hold the supplier's ids.
        Map<Object, Object> outUserIds = TripSyncDataMappingUtil.getDataMappingMapByFilter(userFilter, "innerdataid", "outdataid");
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,entryentity.dpt",
                new QFilter[]{new QFilter("id", "in", outUserIds.keySet())});
        for (DynamicObject user : users) {
            // String.valueOf turns a missing supplier id into the text "null" rather than skipping
            // the user.
            userMapping.put(String.valueOf(outUserIds.get(user.getPkValue())), user);
            // If two users share a number, the one loaded later replaces the earlier entry.
            travelerMapping.put(user.getString("number"), user);
        }
        this.orderDetailMapping = loadByOrderNum(orderEntity);
        this.checkingOrderMapping = loadByOrderNum(checkingEntity);
    }

    private Map<String, DynamicObject> loadByOrderNum(String entity) {
        Map<String, DynamicObject> mapping = new HashMap<>();
        // Only id and ordernum are loaded, and a duplicated order number keeps the last bill read.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,ordernum", new QFilter[]{new QFilter("server", "=", server)})) {
            mapping.put(bill.getString("ordernum"), bill);
        }
        return mapping;
    }

    public String getServer() {
        return server;
    }

    public Map<String, DynamicObject> getUserMapping() {
        return userMapping;
    }

    public Map<String, DynamicObject> getTravelerMapping() {
        return travelerMapping;
    }

    public Map<String, DynamicObject> getCheckingOrderMapping() {
        return checkingOrderMapping;
    }
}
