/*
 * Maps the invoice head type codes of invoice orders to their display names; the codes run 0 to 6,
 * then 9 and 10.
 */
package kd.fi.er.report.enums;

/**
 * 发票订单的发票抬头类型
 */
public enum InvoiceHeadNameType {
    /** 机票 */
    PLANE("0", "机票"),
    /** 酒店 */
    HOTEL("1", "酒店"),
    /** 火车票 */
    TRAIN("2", "火车票"),
    /** 用车 */
    CAR("3", "用车"),
    /** 服务费 */
    SERVICE("4", "服务费"),
    /** 保险 */
    INSURANCE("5", "保险"),
    /** 餐饮 */
    MEAL("6", "餐饮"),
    /** 配送费 */
    DELIVERY("9", "配送费"),
    /** 其他 */
    OTHER("10", "其他");

    private final String code;
    private final String name;

    InvoiceHeadNameType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * 编码对应的名称，未知编码为空串
     */
    public static String getName(String code) {
        // Linear search over the constants. Because equals is called on the constant's code, a
        // null or unknown code such as 7 matches nothing and yields the empty string.
        for (InvoiceHeadNameType type : values()) {
            if (type.code.equals(code)) {
                return type.name;
            }
        }
        return "";
    }
}
