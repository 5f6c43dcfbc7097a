/*
 * Looks up which print template form the er_imageprinttpl settings assign to a bill type for a
 * company.
 */
package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用影像服务
 */
public class ImageServiceHelper {

    /**
     * 获取公司为该单据配置的影像打印模板(实体 er_imageprinttpl), 未配置返回null
     *
     * @param entityNumber 单据实体
     * @param companyId    公司
     */
    public static String getConfigedPrintTplFormNumber(String entityNumber, Long companyId) {
        // Both filters must match; queryOne yields one row's formnumber, or null when no setting
        // exists.
        DynamicObject tpl = QueryServiceHelper.queryOne("er_imageprinttpl", "formnumber",
                new QFilter[]{new QFilter("billtype", "=", entityNumber), new QFilter("company", "=", companyId)});
        return tpl == null ? null : tpl.getString("formnumber");
    }
}
