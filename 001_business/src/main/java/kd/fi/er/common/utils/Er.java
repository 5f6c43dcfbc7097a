/*
 * Serialises any object to a JSON string with fastjson's default settings.
 */
package kd.fi.er.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * 费用公共工具
 */
public class Er {

    /**
     * 对象转 json 字符串
     */
    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
