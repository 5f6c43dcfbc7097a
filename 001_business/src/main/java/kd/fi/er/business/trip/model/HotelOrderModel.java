/*
 * Hotel order model whose new orders are created in er_hotelbill, with sourceTravelerId and
 * travelerName as extra fields.
 */
package kd.fi.er.business.trip.model;

/**
 * 酒店订单
 */
public class HotelOrderModel extends AbstractOrderModel {
    private String sourceTravelerId;
    private String travelerName;

    @Override
    public String getEntityName() {
        // Read by AbstractOrderDao only when creating a new order.
        return "er_hotelbill";
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

    public String getTravelerName() {
        return travelerName;
    }

    public void setTravelerName(String travelerName) {
        this.travelerName = travelerName;
    }
}
