/*
 * Fills meal-allowance checking detail fields: the booker is resolved through existData, the order
 * status is copied and the order sort is fixed to OrderSort.A. The dinnerscene field is derived
 * from the application bill number carried on the model.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;

import org.apache.commons.lang.StringUtils;

/**
 * @description 餐补结算单Dao
 */
public class MealCheckingDetailDao extends AbstractCheckingDetailDao {

    private static final Log logger = LogFactory.getLog(MealCheckingDetailDao.class);

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        MealCheckingBillDetailModel model = (MealCheckingBillDetailModel) checkingModel;
        // 预定人
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // 业务类型
        checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
        // 结算单子分录预订类别默认值
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
        // 按申请单号确定用餐场景
        String oaBillNum = checkingModel.getOaBillNum();
        // A blank or null bill number skips both queries and sets dinnerscene to 9.
        if (StringUtils.isBlank(oaBillNum)) {
            checkingDynamic.set("dinnerscene", "9");
        } else {
            // Both bills are queried by the same billno before choosing. A meal application match
            // takes priority and its own dinnerscene is copied, a trip request match gives 3, and
            // no match gives 9. For example, a number found only in er_tripreqbill yields 3.
            DynamicObject mealApplyBill =
                QueryServiceHelper.queryOne("er_mealapplication_bill", "id,dinnerscene", new QFilter[] {new QFilter("billno", "=", oaBillNum)});
            DynamicObject reqBillApplyBill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "=", oaBillNum)});
            if (null != mealApplyBill) {
                checkingDynamic.set("dinnerscene", mealApplyBill.getString("dinnerscene"));
            } else if (reqBillApplyBill != null){
                checkingDynamic.set("dinnerscene", "3");
            } else {
                checkingDynamic.set("dinnerscene", "9");
            }
        }
    }
}
