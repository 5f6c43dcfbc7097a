/*
 * Aggregates amounts from travel expense details: one trip row's deductibletax into its
 * tripdeductibletax field, and offsetamount across every trip into a returned total.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 报销单汇总工具类
 */
public class ReimburseUtils {

    /**
     * 行程可抵扣税额合计(tripdeductibletax) = 该行程差旅明细可抵扣税额之和
     */
    public static void sumTripDeduxibleAmount(IDataModel model, int tripRowIndex) {
        model.setValue("tripdeductibletax", AmountChangeUtil.sumAmountBy(AmountChangeUtil.getDetails(model, tripRowIndex), "deductibletax"), tripRowIndex);
    }

    /**
     * 冲销金额合计: 全部行程差旅明细的冲销金额(offsetamount)之和
     */
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            // Reads each trip's own detail collection directly from the entry rows; with no trips
            // the total stays BigDecimal.ZERO.
            total = total.add(AmountChangeUtil.sumAmountBy(trip.getDynamicObjectCollection("entryentity"), "offsetamount"));
        }
        return total;
    }
}
