package kd.fi.er.business.utils;

/**
 * 费用公共常量
 */
public class ErConstants {

    /**
     * 空对象占位, 用于缓存空值
     */
    public static final Object NULL_OBJECT = new Object();
}
