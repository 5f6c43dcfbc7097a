/*
 * Meal settlement detail with no extra fields; new bills go to er_mealcheckingbill.
 */
package kd.fi.er.business.trip.model;

/**
 * 餐补结算明细
 */
public class MealCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    @Override
    public String getEntityName() {
        return "er_mealcheckingbill";
    }
}
