/*
 * Lists the trip suppliers; getValue returns the constant's own name.
 */
package kd.fi.er.business.trip.supplier;

/**
 * 商旅供应商, 取值与商旅业务信息的编码一致
 */
public enum Supplier {
    XIECHENG, ZHONGXING, CHAILVYIHAO, DIDI, MEITUAN;

    public String getValue() {
        return name();
    }
}
