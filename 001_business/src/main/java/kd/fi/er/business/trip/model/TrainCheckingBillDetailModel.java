/*
 * Train settlement detail that adds a passeger field; new bills go to er_traincheckingbill.
 */
package kd.fi.er.business.trip.model;

/**
 * 火车票结算明细
 */
public class TrainCheckingBillDetailModel extends AbstractCheckingBillDetailModel {
    private String passeger;

    @Override
    public String getEntityName() {
        return "er_traincheckingbill";
    }

    public String getPasseger() {
        return passeger;
    }

    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }
}
