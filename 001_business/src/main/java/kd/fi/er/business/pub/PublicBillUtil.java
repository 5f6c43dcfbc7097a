/*
 * Fills each expense row's expnonpayamount: rows whose wbsrcbillid is non-zero copy
 * expeapprovecurramount, and rows without a source get zero.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对公单据工具类
 */
public class PublicBillUtil {

    /**
     * 计算费用明细的暂付款金额(本位币): 关联了来源单据(项目申请)的行为其核定金额(本位币), 其余行为0
     */
    public static void calNonpayAmount(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            // A source id of 0 means no linked source bill.
            boolean hasSource = row.getLong("wbsrcbillid") != 0L;
            row.set("expnonpayamount", hasSource ? row.getBigDecimal("expeapprovecurramount") : BigDecimal.ZERO);
        }
    }
}
