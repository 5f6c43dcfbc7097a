/*
 * Fills train checking detail fields from a TrainCheckingBillDetailModel, mapping the passenger
 * and booker ids through existData and fixing ordersort to OrderSort.A. No order status is set
 * here.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;

public class TrainCheckingDetailDao extends AbstractCheckingDetailDao {

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        TrainCheckingBillDetailModel model = (TrainCheckingBillDetailModel) checkingModel;
        //乘车人
        DynamicObject passegerUser = existData.getTravelerMapping().get(model.getPasseger());
        // The passenger lookup tries travelers first, then users. Without a match, passeger and
        // the account org are left unchanged.
        if(passegerUser==null){
            passegerUser = existData.getUserMapping().get(model.getPasseger());
        }
        if(passegerUser!=null){
            checkingDynamic.set("passeger", passegerUser.getPkValue());
            handleAccountOrg(passegerUser,checkingDynamic);
        }
        //预定人
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if(sourceUser!=null){
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        //预订类别
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
    }
}
