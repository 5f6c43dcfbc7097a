/*
 * Checks apply bills on submit and fills in their expense advance amount. The framework loads the
 * expense, account, contract and header fields listed in onPreparePropertys and runs
 * LoanBillSubmitValidator. Then, before the operation's transaction,
 * PublicBillUtil.calNonpayAmount computes the unpaid amount on each bill. Compared with
 * LoanBillSubmitOp, this class adds a single validator and does not rework payer department or
 * company data.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.validator.LoanBillSubmitValidator;

/**
 * 申请单提交校验，并计算申请单费用暂付款
 */
public class LoanBillApproveSubmitOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(LoanBillApproveSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads expense amounts and currencies, account entry payer and bank, payer header data,
        // the source bill links of expense entries and the contract write-off amounts. These make
        // the values available to the validator and the advance calculation.
        List<String> list = e.getFieldKeys();
        //费用明细
        list.add("expenseentryentity");
        list.add("expenseamount");
        list.add("expenseitem");  //费用项目
        list.add("entrycurrency");//费用申请币别
        list.add("expeapprovecurramount");
        list.add("currexpenseamount");
        list.add("approveamount"); //审批金额
        //账户明细
        list.add("accountentry");  //账户明细
        list.add("payer");
        list.add("orireceiveamount");
        list.add("receiveamount");
        list.add("accountcurrency");  //账户明细币别
        list.add("paymode");
        //申请单头信息
        list.add("payerdeptid");
        list.add("payercompid");
        list.add("payertype");
        list.add("applier");
        list.add("company");

        list.add("accountentry");   //账户明细
        list.add("accountentry.payerbank"); //收款银行


        list.add("expenseentryentity.wbsrcbillid");  //费用明细-来源单据id
        list.add("expenseentryentity.wbsrcbilltype");  //费用明细-来源单据类型

        list.add("contractentry"); //合同明细
        list.add("concurrcanloanamount"); //合同币别可关联申请币别
        list.add("expnonpayamount");  //申请单费用暂付款金额
        list.add("frameworkcontract"); //框架合同
        list.add("contractcurrwriteoff"); //合同申请币别已核销金额
        list.add("contractsid"); //核销合同号

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("LoanBillApproveSubmitOp.onAddValidators");
        // Only the generic loan submit validator is registered here.
        e.addValidator(new LoanBillSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Each bill in the batch is processed without any filter, so every one gets its advance
        // amount recalculated before the transaction begins.
        DynamicObject[] billList = e.getDataEntities();
        //计算申请单费用暂付款
        for (DynamicObject bill : billList) {
            PublicBillUtil.calNonpayAmount(bill);
        }
    }
}
