/*
 * Train order that adds a passeger field; new orders go to er_trainbill.
 */
package kd.fi.er.business.trip.model;

/**
 * 火车票订单
 */
public class TrainOrderModel extends AbstractOrderModel {
    private String passeger;

    @Override
    public String getEntityName() {
        return "er_trainbill";
    }

    public String getPasseger() {
        return passeger;
    }

    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }
}
