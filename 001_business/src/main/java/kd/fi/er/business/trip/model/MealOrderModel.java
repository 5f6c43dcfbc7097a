/*
 * Meal order with no extra fields; new orders are created in er_mealbill.
 */
package kd.fi.er.business.trip.model;

/**
 * 餐补订单
 */
public class MealOrderModel extends AbstractOrderModel {

    @Override
    public String getEntityName() {
        return "er_mealbill";
    }
}
