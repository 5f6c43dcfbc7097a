/*
 * Common order fields read by AbstractOrderDao, plus the enums that order and settlement models
 * share. Subclasses name their bill entity and add type-specific fields. existOrder and checking
 * are filled in by the Dao rather than by the caller.
 */
package kd.fi.er.business.trip.model;

/**
 * 商旅订单模型: 各类订单的公共属性
 */
public abstract class AbstractOrderModel implements IDataModel {

    /**
     * 预订类别: A 因公, B 因私
     */
    public enum OrderSort {
        /**
         * getKey returns the constant name, A or B.
         */
        A, B;

        public String getKey() {
            return name();
        }
    }

    /**
     * 订单业务类型: G 车票
     */
    public enum OperationType {
        /**
         * Only G is defined, and its key is the name.
         */
        G;

        public String getKey() {
            return name();
        }
    }

    /**
     * 订单业务状态
     */
    public enum OrderStatus {
        /**
         * Unlike the other enums, the key differs from the constant name: SUCCESS gives "Success"
         * and CANCELED gives "Canceled".
         */
        SUCCESS("Success"), CANCELED("Canceled");

        private final String key;

        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 机票使用状态
     */
    public enum TicketStatus {
        /**
         * The keys are the names, UNUSED and USED.
         */
        UNUSED, USED;

        public String getKey() {
            return name();
        }
    }

    /**
     * Key into TripExistData's order map, and written to ordernum.
     */
    private String orderNum;
    private String server;
    private String oaBillNum;
    private String sourceBookedId;
    private OrderStatus orderStatus;
    private OrderSort orderSort;
    /**
     * Set by AbstractOrderDao.generateData before handleIndividrualData runs, so it is false on a
     * fresh model until then.
     */
    private boolean existOrder;
    /**
     * True when TripExistData already held a settlement bill for this order number.
     */
    private boolean checking;

    /**
     * @return 订单实体标识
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

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public OrderSort getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(OrderSort orderSort) {
        this.orderSort = orderSort;
    }

    /**
     * @return 订单是否已存在, 由Dao保存前确定
     */
    public boolean getExistOrder() {
        return existOrder;
    }

    public void setExistOrder(boolean existOrder) {
        this.existOrder = existOrder;
    }

    /**
     * @return 订单是否已结算(已有结算单)
     */
    public boolean getChecking() {
        return checking;
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }
}
