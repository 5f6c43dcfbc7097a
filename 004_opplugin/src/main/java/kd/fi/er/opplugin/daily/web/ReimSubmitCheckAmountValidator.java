/*
 * Checks, on reimbursement submit, that the write-off amounts of linked applies do not exceed the
 * approved amounts in the expense entries. The company's loan check type selects how. Type "1"
 * compares totals per currency in original amounts. Type "2" compares overall totals in base
 * currency. Any other type, and any bill with no writeoffapply rows, passes without a check.
 * Failures are added as error messages on the bill rather than thrown.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 报销提交前检查关联申请的冲销金额
 */
public class ReimSubmitCheckAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            // The check type is read per bill from its company id, so bills of different companies
            // in one batch can be checked differently.
            String type = (String) ErCommonUtils.getLoanCheckType((Long) bill.getDynamicObject("company").getPkValue());

            BigDecimal approveAmount = BigDecimal.ZERO;
            BigDecimal writeOffAmount = BigDecimal.ZERO;
            DynamicObjectCollection appEntry = bill.getDynamicObjectCollection("writeoffapply");
            // With no linked apply rows there is nothing to write off, and the bill is skipped.
            if (appEntry == null || appEntry.size() == 0) {
                continue;
            }
            DynamicObjectCollection expEntry = bill.getDynamicObjectCollection("expenseentryentity");
            switch (type) {
                case "1":
                    // Expense entries and apply rows are summed per currency key. appCurrencyMap
                    // keeps one currency object per key, the last row winning on duplicates, only
                    // to name the currency in the message. Example: applies in USD 300 against
                    // expenses in USD 250 give an error for USD.
                    Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", expEntry
                            , "expeapproveamount", "expeapprovecurramount"
                            , "entrycurrency", "exchangerate");
                    Map<String, BigDecimal> appCurrencyAmount = AmountUtils.groupByCurrency(appEntry, "applycurrency", "reimbursedamount");
                    Map<String, Object> appCurrencyMap = appEntry.stream().collect(Collectors.toMap(v -> ((DynamicObject) v.get("applycurrency")).getPkValue().toString(), v -> v.get("applycurrency"), (first, second) -> second));
                    for (Map.Entry<String, BigDecimal> appItem : appCurrencyAmount.entrySet()) {
                        AmountObject expAmount = expeCurrcyAmount.get(appItem.getKey());
                        if (expAmount == null) {
                            DynamicObject applycurrency = (DynamicObject) appCurrencyMap.get(appItem.getKey());
                            String s = ResManager.loadKDString("关联申请的%s币别不在费用明细中，不能冲销", "ReimSubmitCheckAmountValidator_3", "fi-er-oppplugin", new Object[]{applycurrency.getString("name")});
                            this.addErrorMessage(
                                    dataEntity,s);
                            // The first apply currency missing from the expense entries adds one
                            // error and leaves the currency loop, so later currencies of that bill
                            // are not checked.
                            break;
                        } else if (expAmount.getOrgiAmount().compareTo(appItem.getValue()) < 0) {
                            final String s = ResManager.loadKDString("关联申请的冲销金额汇总合计小于等于费用明细核定金额汇总合计，请修改后再提交。", "ReimSubmitCheckAmountValidator_1", "fi-er-oppplugin",new Object[0]);
                            this.addErrorMessage(
                                    dataEntity,
                                    s
                                    );

                        }
                    }
                    break;
                case "2":
                    // Base-currency approved amounts are summed over all expense entries from
                    // zero. Write-off amounts are summed over the apply rows, which the size check
                    // above guarantees to be non-empty. Example: approved 100 + 50 = 150 against
                    // write-off 80 + 90 = 170 gives 150 < 170, so an error is added.
                    approveAmount = expEntry.stream().
                            map(e -> e.getBigDecimal("expeapprovecurramount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    writeOffAmount = appEntry.stream()
                            .map(e -> e.getBigDecimal("reimbursedcurramount"))
                            .reduce(BigDecimal::add).get();

                    if (approveAmount.compareTo(writeOffAmount) < 0) {
                        final String s = ResManager.loadKDString("关联申请的冲销金额（本位币）汇总合计大于费用明细核定金额（本位币）汇总合计，请修改后再提交。", "ReimSubmitCheckAmountValidator_2", "fi-er-oppplugin",new Object[0]);
                        this.addErrorMessage(
                                dataEntity,
                                s
                        );
                    }
                    break;
            }

        }
    }
}
