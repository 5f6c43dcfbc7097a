/*
 * Finds the expense item whose ordertype equals an order's business type.
 */
package kd.fi.er.business.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商旅业务关联费用业务
 */
public class TripBusinessRelatDailyBusinessUtil {

    /**
     * 订单业务类型对应的费用项目(er_expenseitemedit.ordertype), 没有时返回null
     */
    public static DynamicObject getExpenseitemByOrder(String operationType, Long companyId) {
        // Only the id field is loaded, so callers can read the primary key but no other property
        // of the result.
        return BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("ordertype", "=", operationType)});
    }
}
