/*
 * Validates daily apply bills on submit and prepares their payer and advance data.
 * onPreparePropertys loads expense, account, contract and header fields, including the advance
 * flag, the expense type number and the apply project links of expense entries. Three validators
 * are registered: one for loans, one for prepayments and one for daily apply bills. Before the
 * transaction, each bill first has its payer department and company handled by
 * CommonServiceHelper, and then its advance amount computed by PublicBillUtil.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.validator.DailyLoanBillSubmitValidator;
import kd.fi.er.validator.LoanBillSubmitValidator;
import kd.fi.er.validator.PrepayBillSubmitValidator;

/**
 * 日常申请单提交校验
 */
public class LoanBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The field list mirrors the one in LoanBillApproveSubmitOp but adds isadvance,
        // expensetypenum, expenseentryentity.sourcebillid and expenseentryentity.applyprojectno.
        final List<String> list = e.getFieldKeys();
        list.add("expenseentryentity");
        list.add("expenseamount");
        list.add("expenseitem");
        list.add("entrycurrency");
        list.add("expeapprovecurramount");
        list.add("currexpenseamount");
        list.add("approveamount");

        list.add("accountentry");
        list.add("payer");
        list.add("orireceiveamount");
        list.add("receiveamount");
        list.add("accountcurrency");
        list.add("paymode");
        list.add("payerdeptid");
        list.add("payercompid");
        list.add("expensetypenum");
        list.add("applier");
        list.add("company");
        list.add("isadvance");
        list.add("payertype");

        list.add("accountentry");   //账户明细
        list.add("accountentry.payerbank"); //收款银行


        list.add("expenseentryentity.wbsrcbillid");  //费用明细-来源单据id
        list.add("expenseentryentity.wbsrcbilltype");  //费用明细-来源单据类型

        list.add("contractentry"); //合同明细
        list.add("expenseentryentity.sourcebillid");  //费用明细-来源单据id
        list.add("expenseentryentity.applyprojectno");
        list.add("concurrcanloanamount"); //合同币别可关联申请币别
        list.add("expnonpayamount");  //申请单费用暂付款金额
        list.add("frameworkcontract"); //框架合同
        list.add("contractcurrwriteoff"); //合同申请币别已核销金额
        list.add("contractsid"); //核销合同号
    }
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // All three validators run on every submitted bill; each checks the bill against its own
        // rules.
        e.addValidator(new LoanBillSubmitValidator());//暂付款单校验器
        e.addValidator(new PrepayBillSubmitValidator());//预付款单校验器
        e.addValidator(new DailyLoanBillSubmitValidator());//日常费用申请单校验器
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        // Payer information is handled before the advance amount is calculated for the same bill,
        // and that order is repeated for each bill in the batch.
        for (DynamicObject obj : objects) {
            CommonServiceHelper.handlePayerDeptAndCompInfo(obj);
            //计算申请单费用暂付款
            PublicBillUtil.calNonpayAmount(obj);
        }
    }
}
