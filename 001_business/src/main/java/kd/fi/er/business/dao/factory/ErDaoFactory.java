/*
 * Builds an IErDao for an entity as a lambda: update loads every matching bill with only id and
 * the given field, sets that field to the value on each bill, and saves them together.
 */
package kd.fi.er.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * 按实体标识取数据访问对象
 */
public class ErDaoFactory {

    public static IErDao getInstance(String entityName) {
        return (fieldKey, value, filter) -> {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id," + fieldKey, new QFilter[]{filter});
            for (DynamicObject bill : bills) {
                bill.set(fieldKey, value);
            }
            SaveServiceHelper.save(bills);
        };
    }
}
