/*
 * Sums the curprice of one trip row's expense details and writes the total into that trip row's
 * appnotaxamount field through the view's data model.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 差旅行程金额汇总
 */
public class CalculateTripSumUtil {

    /**
     * 行程核定不含税金额(appnotaxamount) = 该行程差旅明细不含税本位币单价(curprice)之和
     */
    public static void calculateAppnotaxamount(IFormView view, int tripRowIndex) {
        IDataModel model = view.getModel();
        model.setValue("appnotaxamount", AmountChangeUtil.sumAmountBy(AmountChangeUtil.getDetails(model, tripRowIndex), "curprice"), tripRowIndex);
    }
}
