package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用公共工具类
 */
public class ErCommonUtils {

    /**
     * 获取主键: 基础资料取其主键, 数字或数字文本转为Long, 空值返回null
     */
    public static Long getPk(Object o) {
        if (o instanceof DynamicObject) {
            return getPk(((DynamicObject) o).getPkValue());
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return o == null || StringUtils.isBlank(o.toString()) ? null : Long.valueOf(o.toString().trim());
    }

    /**
     * 日期转换: 取系统时区当天零点
     */
    public static Date getDateFromLocalDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取公司的费用参数值(实体 er_emparameter: 公司、参数键、参数值), 未设置时返回null
     *
     * @param companyId 公司
     * @param key       参数键
     */
    public static Object getEMParameter(Long companyId, String key) {
        if (companyId == null) {
            return null;
        }
        DynamicObject param = QueryServiceHelper.queryOne("er_emparameter", "value",
                new QFilter[]{new QFilter("company", "=", companyId), new QFilter("key", "=", key)});
        return param == null ? null : param.get("value");
    }

    /**
     * 获取关联申请冲销校验方式: "1"按币别校验原币, "2"按本位币合计校验, 未设置为"0"不校验
     */
    public static Object getLoanCheckType(Long companyId) {
        Object type = getEMParameter(companyId, "loanchecktype");
        return type == null ? "0" : type;
    }
}
