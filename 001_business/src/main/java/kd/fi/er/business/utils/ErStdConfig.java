/*
 * Reads global key-value settings from er_stdconfig, one query per call with no caching;
 * getBoolean builds on get.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用标准配置(键值), 实体 er_stdconfig
 */
public class ErStdConfig {

    /**
     * 获取配置值, 未配置返回null
     */
    public static String get(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 获取布尔型配置, "true"或"1"为开启, 未配置为关闭
     */
    public static boolean getBoolean(String key) {
        String value = get(key);
        // Literal-first equals keeps a missing key (null) false; "TRUE" counts, while "yes" or "2"
        // do not.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
