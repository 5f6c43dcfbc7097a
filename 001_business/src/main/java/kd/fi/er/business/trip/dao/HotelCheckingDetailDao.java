/*
 * Copies hotel-specific fields from a HotelCheckingBillDetailModel onto a checking detail record.
 * It resolves the booker and guest ids through existData's lookups and sets the order status and
 * sort keys.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;

public class HotelCheckingDetailDao extends AbstractCheckingDetailDao{

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        HotelCheckingBillDetailModel model = (HotelCheckingBillDetailModel) checkingModel;
        //预定人
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if(sourceUser!=null){
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        //住客人
        DynamicObject travelUser = existData.getTravelerMapping().get(model.getSourcetravelerid());
        // The traveler lookup wins over the user lookup. With no match in either, sourcetravelerid
        // and the account org are left untouched.
        if(travelUser==null){
            travelUser = existData.getUserMapping().get(model.getSourcetravelerid());
        }
        if(travelUser!=null){
            checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
            handleAccountOrg(travelUser,checkingDynamic);
        }
        //业务类型
        checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
        checkingDynamic.set("ordersort", model.getOrderSort().getKey());
    }
}
