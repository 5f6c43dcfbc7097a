package kd.fi.er.business.amount.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 额度释放服务: 按每月日期释放的额度比例
 */
public interface AmountFreedService {

    /**
     * 获取指定日期已释放的额度比例
     *
     * @param day           每月的日期, 31代表月末
     * @param orgId         组织
     * @param expenseItemId 费用项目
     */
    BigDecimal getHaveFreededAmount(int day, Long orgId, Long expenseItemId);

    /**
     * 获取当天已释放的额度比例
     */
    BigDecimal getHaveFreededAmount(Long orgId, Long expenseItemId);

    /**
     * 获取组织与费用项目适用的额度释放配置(er_amountfreed)
     */
    DynamicObject getAmountFreed(Long orgId, Long expenseItemId);
}
