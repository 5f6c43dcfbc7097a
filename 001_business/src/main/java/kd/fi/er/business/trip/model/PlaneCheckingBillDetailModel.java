/*
 * Flight settlement detail that adds sourceTravelerId; new bills go to er_planecheckingbill.
 */
package kd.fi.er.business.trip.model;

/**
 * 机票结算明细
 */
public class PlaneCheckingBillDetailModel extends AbstractCheckingBillDetailModel {
    private String sourceTravelerId;

    @Override
    public String getEntityName() {
        // Read only when no bill exists yet for the order number.
        return "er_planecheckingbill";
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }
}
