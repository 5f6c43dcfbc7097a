/*
 * Common settlement detail fields read by AbstractCheckingDetailDao. Each subclass only names its
 * entity and adds its own fields.
 */
package kd.fi.er.business.trip.model;

/**
 * 商旅结算明细模型: 各类结算明细的公共属性
 */
public abstract class AbstractCheckingBillDetailModel implements IDataModel {
    /**
     * Key into TripExistData's settlement map, and written to ordernum.
     */
    private String orderNum;
    /**
     * Written to the bill's server field.
     */
    private String server;
    /**
     * Written to oabillnum.
     */
    private String oaBillNum;
    private String sourceBookedId;
    /**
     * Uses AbstractOrderModel's enums, so orders and settlement details share the same status and
     * sort values.
     */
    private AbstractOrderModel.OrderStatus orderStatus;
    private AbstractOrderModel.OrderSort orderSort;

    /**
     * @return 结算单实体标识
     */
    public abstract String getEntityName();

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getOaBillNum() {
        return oaBillNum;
    }

    public void setOaBillNum(String oaBillNum) {
        this.oaBillNum = oaBillNum;
    }

    public String getSourceBookedId() {
        return sourceBookedId;
    }

    public void setSourceBookedId(String sourceBookedId) {
        this.sourceBookedId = sourceBookedId;
    }

    public AbstractOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(AbstractOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public AbstractOrderModel.OrderSort getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(AbstractOrderModel.OrderSort orderSort) {
        this.orderSort = orderSort;
    }
}
