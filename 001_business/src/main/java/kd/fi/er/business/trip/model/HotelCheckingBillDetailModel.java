/*
 * Hotel settlement detail; AbstractCheckingDetailDao creates new bills of this kind in
 * er_hotelcheckingbill.
 */
package kd.fi.er.business.trip.model;

/**
 * 酒店结算明细
 */
public class HotelCheckingBillDetailModel extends AbstractCheckingBillDetailModel {
    private String sourcetravelerid;

    @Override
    public String getEntityName() {
        // Read only when no settlement bill exists yet for the order number.
        return "er_hotelcheckingbill";
    }

    public String getSourcetravelerid() {
        return sourcetravelerid;
    }

    public void setSourcetravelerid(String sourcetravelerid) {
        this.sourcetravelerid = sourcetravelerid;
    }
}
