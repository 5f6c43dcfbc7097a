/*
 * Predicates that compare an entity name against fixed bill entity identifiers, one method per
 * bill type. Each calls equals on the literal, so a null name returns false instead of throwing.
 * The match is exact and case-sensitive: "ER_DAILYLOANBILL" or a name with surrounding spaces does
 * not match.
 */
package kd.fi.er.business.utils;

/**
 * 单据实体类型判断
 */
public class ErEntityTypeUtils {

    /**
     * Example: isDailyLoanBill("er_dailyloanbill") is true, isDailyLoanBill(null) is false.
     */
    public static boolean isDailyLoanBill(String entityName) {
        return "er_dailyloanbill".equals(entityName);
    }

    public static boolean isPrePayBill(String entityName) {
        return "er_prepaybill".equals(entityName);
    }

    public static boolean isDailyApplyBill(String entityName) {
        return "er_dailyapplybill".equals(entityName);
    }

    public static boolean isApplyProjectBill(String entityName) {
        return "er_applyprojectbill".equals(entityName);
    }

    public static boolean isCostEstimateBill(String entityName) {
        return "er_costestimatebill".equals(entityName);
    }

    public static boolean isWithholdingBill(String entityName) {
        return "er_withholdingbill".equals(entityName);
    }

    public static boolean isContractBill(String entityName) {
        return "er_contractbill".equals(entityName);
    }

    public static boolean isTripReqBill(String entityName) {
        return "er_tripreqbill".equals(entityName);
    }

    public static boolean isTripReimburseBill(String entityName) {
        return "er_tripreimbursebill".equals(entityName);
    }

    public static boolean isDailyReimburseBill(String entityName) {
        return "er_dailyreimbursebill".equals(entityName);
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return "er_publicreimbursebill".equals(entityName);
    }

    public static boolean isDailyVehicleBill(String entityName) {
        return "er_dailyvehiclebill".equals(entityName);
    }
}
