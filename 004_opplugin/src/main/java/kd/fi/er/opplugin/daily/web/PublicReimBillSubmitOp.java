/*
 * Validates public reimbursement bills before submit. onPreparePropertys loads account entry,
 * payer, contract, write-off, source bill and amount fields. onAddValidators then registers four
 * validators. Two check account and loan write-off entries against payables. The third checks the
 * related contract amounts, and the fourth checks the on-way amount of the linked public apply. No
 * bill data is changed here.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.ReimbAccEntryForPayableValidator;
import kd.fi.er.validator.ReimbWrLoanEntryForPayableValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimOnWayAmountValidator;
import kd.fi.er.validator.publicbiz.bill.reim.RelationContractAmountValidator;

/**
 * 对公费用报销单提交前校验
 */
public class PublicReimBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Besides header and account fields, this loads contract advance and write-off keys
        // (contractnonpayamount, contractsid, loancontractno, loanprojectno) and source bill
        // fields (wbsrcbillno, detailtype), so the contract and on-way validators can read them.
        final List<String> fieldList = e.getFieldKeys();
        fieldList.add("accountentry");                     //账户明细
        fieldList.add("payeraccount");                     //收款账户
        fieldList.add("writeoffmoney");                    //核销总金额
        fieldList.add("accountentry");                     //账户明细
        fieldList.add("loanbillnov1");                     //关联对公申请
        fieldList.add("applier");                          //申请人
        fieldList.add("payertype");                        //付款方类型
        fieldList.add("payername");                        //付款组织
        fieldList.add("company");                          //申请人公司
        fieldList.add("contractentry");                    //合同明细分录
        fieldList.add("payamount");                        //合同金额
        fieldList.add("expenseentryentity.wbsrcbillid");  //费用明细-来源单据id
        fieldList.add("expenseentryentity.wbsrcbilltype");  //费用明细-来源单据类型
        fieldList.add("expeapprovecurramount");         //事前申请金额（本位币）
        fieldList.add("expnonpayamount");  //申请单费用暂付款金额
        fieldList.add("contractnonpayamount"); //报销单合同暂付款金额
        fieldList.add("contractsid"); //核销合同单号
        fieldList.add("frameworkcontract"); //框架合同
        fieldList.add("loancontractno"); //合同核销关联的合同款项合同编号
        fieldList.add("loanprojectno"); //合同核销关联的合同款项项目编号
        fieldList.add("detailtype"); //明细类型
        fieldList.add("wbsrcbillno");  //来源单据编码

        fieldList.add("currexpenseamount");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The four validators are independent and each adds its own errors for a bill, so one bill
        // can collect several messages.
        e.addValidator(new ReimbAccEntryForPayableValidator());
        e.addValidator(new ReimbWrLoanEntryForPayableValidator());
        e.addValidator(new RelationContractAmountValidator());
        e.addValidator(new PublicReimOnWayAmountValidator());

    }
}
