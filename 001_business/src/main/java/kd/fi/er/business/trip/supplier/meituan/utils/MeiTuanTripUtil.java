/*
 * Returns the configured value as stored, with no default and no caching.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 美团商旅工具类
 */
public class MeiTuanTripUtil {

    /**
     * 加密美团私钥所用的密钥, 标准配置 meituan_secretkey
     */
    public static String getMeiTuanSecretKey() {
        return ErStdConfig.get("meituan_secretkey");
    }
}
