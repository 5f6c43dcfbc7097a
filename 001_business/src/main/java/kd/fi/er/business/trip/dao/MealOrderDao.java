/*
 * Fills a meal-allowance order record from a MealOrderModel. handleIndividrualData casts the model
 * and delegates to handleBookedPerson, which maps the booker, copies the order status and derives
 * dinnerscene by looking up the model's application bill number.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;

/**
 * @description 餐补订单
 */
public class MealOrderDao extends AbstractOrderDao{

    private static final Log logger = LogFactory.getLog(MealOrderDao.class);

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        logger.info("商旅集成,订单保存,MealOrderDao" + orderModel.getOrderNum());
        MealOrderModel mealOrderModel = (MealOrderModel) orderModel;
        handleBookedPerson(orderDynamic,mealOrderModel);
    }

    private void handleBookedPerson(DynamicObject orderDynamic, MealOrderModel mealOrderModel){
        // The booker is resolved only through the user mapping; without a match, sourcebookedid is
        // left as is.
        DynamicObject sourceUser = existData.getUserMapping().get(mealOrderModel.getSourceBookedId());
        if (sourceUser!=null){
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }

        orderDynamic.set("orderstatus", mealOrderModel.getOrderStatus().getKey());

        // The bill number goes to both queries as is, whether blank or not.
        String oabillnum = mealOrderModel.getOaBillNum();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_mealapplication_bill","dinnerscene", new QFilter[]{new QFilter("billno","=",oabillnum)});
        DynamicObject reqBillDynamicObject = QueryServiceHelper.queryOne("er_tripreqbill","id", new QFilter[]{new QFilter("billno","=",oabillnum)});

        // A meal application bill supplies its own dinnerscene, otherwise a matching trip request
        // bill gives 3, otherwise 9. When both bills share the number, the meal application value
        // wins.
        if (null != dynamicObject){
            String dinnerscene = dynamicObject.getString("dinnerscene");
            orderDynamic.set("dinnerscene",dinnerscene);
        }else if (reqBillDynamicObject != null) {
            orderDynamic.set("dinnerscene","3");
        }else {
            orderDynamic.set("dinnerscene","9");
        }
    }

}
