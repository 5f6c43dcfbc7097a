/*
 * Validates a change bill or application bill that is based on a contract before the operation
 * runs. onPreparePropertys registers the fields the inline validator reads. The inline validator
 * checks, for each bill, that term codes and names are unique. For non-framework contracts it also
 * checks the payment plan rows row by row, checks the change total against the contract's
 * available amount, and checks the pay-by-ratio percentages and amounts. Errors are recorded per
 * bill through addErrorMessage, and a `continue` skips the remaining checks for that bill only.
 * Two more validators are registered after the inline one.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractCodeValidator;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractProjectAmountValidator;

/**
 * 基于合同创建变更单单据操作插件
 *
 */
public class ContractToChangeBillOp extends AbstractOperationServicePlugIn {
    /**
     * The validator reads header fields, term rows and payment plan rows by these keys, so any key
     * it reads must be listed here or it is not loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("frameworkcontract");//合同框架协议
        e.getFieldKeys().add("biztype_changebill");//基于合同变更单
        e.getFieldKeys().add("projectentryentity");//合同台账-合同立项信息-项目信息
        e.getFieldKeys().add("currency");//合同台账-合同立项信息-合同币别
        e.getFieldKeys().add("contractcurrency");//合同台账-付款信息-申请币别
        e.getFieldKeys().add("payterms");//合同台账-付款信息-付款计划-付款条件
        e.getFieldKeys().add("expenseitem");//合同台账-付款信息-申请单金额-费用项目
        e.getFieldKeys().add("paymenttypeid");//合同台账-付款信息-付款计划-付款类型
        e.getFieldKeys().add("changerate");//合同台账-合同立项信息-合同中的汇率
        e.getFieldKeys().add("termentry");//合同台账-条款实体
        //条款实体
        e.getFieldKeys().add("itemcode");//合同台账-条款
        e.getFieldKeys().add("itemname");//条款名称
        e.getFieldKeys().add("itemcontent");//条款内容
        e.getFieldKeys().add("detailtype");//合同台账-合同立项信息-合同层次类别
        e.getFieldKeys().add("oriapplyamount");//合同台账-付款信息-付款计划-原申请金额
        e.getFieldKeys().add("changeamount");//合同及变更金额
        e.getFieldKeys().add("expenseentryentity");//合同台账-付款信息-申请单金额
        e.getFieldKeys().add("contractamount");//合同台账-合同立项信息-合同金额
        e.getFieldKeys().add("acexpeapproveamount");
        e.getFieldKeys().add("entryorichangeamount");
        e.getFieldKeys().add("entrycontractamount");
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("biztype_changebill");//基于合同变更单
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("expenseamount");//含税金额
        e.getFieldKeys().add("itemfrom");
        e.getFieldKeys().add("orientryamount");//合同台账-合同金额
        e.getFieldKeys().add("currexpenseamount");//合同台账-付款信息-申请金额
        e.getFieldKeys().add("projectcanamount");//合同台账-合同立项信息-项目可用额度
        e.getFieldKeys().add("changerate");//合同台账-合同立项信息-合同中的汇率
        e.getFieldKeys().add("paypercent");//合同台账-合同立项信息-付款比例
        e.getFieldKeys().add("paybyrata");//合同台账-合同立项信息-按比例付款
        e.getFieldKeys().add("billno");//合同台账-单据编号
        e.getFieldKeys().add("availableamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("wbsrcbillid");//合同台账-合同分录-源单ID

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each bill in getDataEntities is checked on its own, and a bill may collect several error
        // messages. The term checks always run, while the payment plan and ratio checks run only
        // for non-framework contracts.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String detailType = dataEntity.getString("detailtype");
                    String changetype = dataEntity.getString("changetype");

                    //校验条款编码/名称不可重复
                    DynamicObjectCollection itemcodeTermentry = dataEntity.getDynamicObjectCollection("termentry");
                    // Term rows with a null itemcode are left out. The rest are grouped by code,
                    // and each group of two or more rows adds one error naming that code. For
                    // example, codes A, A, B give one error for A.
                    Map<String, List<DynamicObject>> itemcodeRows = itemcodeTermentry.stream().filter(it -> it.get("itemcode") != null).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemcode")));
                    itemcodeRows.entrySet().forEach(itr -> {
                        List<DynamicObject> value = itr.getValue();
                        if (value.size() > 1) {
                            String err1 = ResManager.loadKDString(String.format("合同条款的条款编码\"%s\"重复。", itr.getKey()), "ContractToChangeBillOp_3", "fi-er-opplugin", new Object[0]);
                            this.addErrorMessage(extendedDataEntity, err1);

                        }
                    });
                    // Names are grouped separately from codes, so the same bill can receive both a
                    // duplicate-code error and a duplicate-name error.
                    Map<String, List<DynamicObject>> itemnameRows = itemcodeTermentry.stream().filter(it -> it.get("itemname") != null).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemname")));
                    itemnameRows.entrySet().forEach(itr -> {
                        List<DynamicObject> value = itr.getValue();
                        if (value.size() > 1) {
                            String err1 = ResManager.loadKDString(String.format("合同条款的条款名称\"%s\"重复。", itr.getKey()), "ContractToChangeBillOp_4", "fi-er-opplugin", new Object[0]);
                            this.addErrorMessage(extendedDataEntity, err1);
                        }
                    });

                    // 检查【费用项目】不能为空
                    boolean frameworkContract = dataEntity.getBoolean("frameworkcontract");
                    // For framework contracts the payment plan, available-amount and ratio checks
                    // are all skipped, because every one of them sits inside this branch.
                    if (!frameworkContract) {
                        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                        // An empty payment plan adds one error, and `continue` moves to the next
                        // bill, so the later checks never run on an empty list.
                        if (expenseEntrys.size() == 0) {
                            String err = ResManager.loadKDString("请填写\"付款计划\"。", "ContractToChangeBillOp_5", "fi-er-opplugin", new Object[0]);
                            this.addErrorMessage(extendedDataEntity, err);
                            continue;
                        } else {
                            // 遇到第一条有问题的分录即停止逐行校验
                            for (int i = 0; i < expenseEntrys.size(); i++) {
                                // The fields are checked in a fixed order: payment type, then
                                // payment terms, then expense item, then the amounts. Only the
                                // first missing one is reported.
                                DynamicObject expDynamicObject = expenseEntrys.get(i);
                                BigDecimal expenseamount = expDynamicObject.getBigDecimal("expenseamount");//含税金额
                                BigDecimal orientryamount = expDynamicObject.getBigDecimal("orientryamount");//合同台账-合同金额
                                DynamicObject paymenttypeid = expDynamicObject.getDynamicObject("paymenttypeid");//付款类型
                                if (Objects.isNull(paymenttypeid)) {
                                    // i + 1 turns the index into a 1-based row number for the
                                    // message, so the third row (i = 2) is reported as row 3.
                                    String err = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行:\"付款类型\"。", "ContractToChangeBillOp_6", "fi-er-opplugin", new Object[0]), i + 1);
                                    this.addErrorMessage(extendedDataEntity, err);
                                    break;
                                } else {
                                    Object payterms = expDynamicObject.get("payterms");//付款条件
                                    if (Objects.isNull(payterms)) {
                                        String err = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行:\"付款条件\"。", "ContractToChangeBillOp_7", "fi-er-opplugin", new Object[0]), i + 1);
                                        this.addErrorMessage(extendedDataEntity, err);
                                        break;
                                    } else {
                                        DynamicObject expenseitem = expDynamicObject.getDynamicObject("expenseitem");//费用项目
                                        if (Objects.isNull(expenseitem)) {
                                            String err = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行:\"费用项目\"。", "ContractToChangeBillOp_8", "fi-er-opplugin", new Object[0]), i + 1);
                                            this.addErrorMessage(extendedDataEntity, err);
                                            break;
                                        } else {
                                            String itemfrom = expDynamicObject.getString("itemfrom");//合同金额带出标识
                                            //校验【含税金额】不能为空
                                            //校验【变更金额】不能为空
                                            String err = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行：\"含税金额\"。","ContractToChangeBillOp_0", "fi-er-opplugin", new Object[0]), i + 1);
                                            String err2 = String.format(ResManager.loadKDString("请填写\"付款计划\"第%1$s行：\"变更金额\"。","ContractToChangeBillOp_1", "fi-er-opplugin", new Object[0]), i + 1);
                                            // For change bills with change type A or C, zero
                                            // amounts are an error only on rows whose itemfrom is
                                            // "0". Change bills with other change types get no
                                            // amount check in this loop.
                                            if (detailType.equalsIgnoreCase("biztype_changebill") && ("A".equals(changetype) || "C".equals(changetype))) {
                                                // compareTo ignores scale, so a value of 0.00 counts
                                                // as zero here, just as 0 does.
                                                if ("0".equals(itemfrom) && (expenseamount.compareTo(BigDecimal.ZERO) == 0
                                                        || orientryamount.compareTo(BigDecimal.ZERO) == 0)) {
                                                    this.addErrorMessage(extendedDataEntity, err2);
                                                    break;
                                                }
                                            } else if (detailType.equalsIgnoreCase("biztype_applybill") && (expenseamount.compareTo(BigDecimal.ZERO) == 0
                                                    || orientryamount.compareTo(BigDecimal.ZERO) == 0)) {
                                                this.addErrorMessage(extendedDataEntity, err);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            //校验本次申请金额本位币总和不可大于可用金额
                            if (detailType.equalsIgnoreCase("biztype_changebill") && ("A".equals(changetype) ||
                                    "C".equals(changetype))) {
                                // Only change types A and C reach this point. The rows'
                                // currexpenseamount values are totalled through AmountUtils.
                                BigDecimal currexpenseamount = AmountUtils.getEntryAmount(expenseEntrys, "currexpenseamount");
                                BigDecimal availableamount = dataEntity.getBigDecimal("availableamount");

                                // Reading row 0 here is fine, since an empty plan already took the
                                // `continue` above. The source contract id comes from the first
                                // row only.
                                long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
                                // When the source contract is found, its stored available amount
                                // replaces the bill header's value. Otherwise the header value is
                                // kept.
                                DynamicObject contract = QueryServiceHelper.queryOne("er_contractbill", "id,availableamount",
                                        new QFilter[]{new QFilter("id", "=", wbsrcbillid)});
                                if (contract != null) {
                                    availableamount = contract.getBigDecimal("availableamount");
                                }
                                // A negative sum means the change lowers the amount by more than
                                // is available. For example, available 1000 with a change total of
                                // -1200 gives -200, which is an error. A positive change total
                                // never fails this check.
                                BigDecimal sum = currexpenseamount.add(availableamount);
                                if (sum.compareTo(BigDecimal.ZERO) < 0) {
                                    this.addErrorMessage(extendedDataEntity,
                                            String.format(ResManager.loadKDString(
                                                    "变更金额本位币合计不允许超出合同台账可用金额。",
                                                    "RelationContractAmountValidator_8", "fi-er-opplugin",
                                                    new Object[0])));
                                    // Failing here skips the ratio check for this bill.
                                    continue;
                                }
                            }
                        }
                        //校验按比例累计付款情况，付款比例之和应等于100%
                        boolean paybyrata = dataEntity.getBoolean("paybyrata");
                        // 【按比例付款】勾选，检查所有付款比例加起来是否等于100
                        if (paybyrata) {
                            // The row percentages are summed and compared with 100 using
                            // compareTo, so 100.00 passes. For example, 30 + 70 passes, while 30 +
                            // 60 = 90 adds an error.
                            BigDecimal paypercent = expenseEntrys.stream().map(v -> v.getBigDecimal("paypercent")).reduce((total, amount) -> total.add(amount)).orElse(BigDecimal.ZERO);
                            if (paypercent.compareTo(new BigDecimal(100)) != 0) {
                                String err = ResManager.loadKDString("付款比例合计必须等于百分之100,请先修改付款比例。", "ContractToChangeBillOp_2", "fi-er-opplugin", new Object[0]);
                                this.addErrorMessage(extendedDataEntity, err);
                                continue;
                            } else {
                                // Once the percentages total 100, the tax-inclusive amounts of all
                                // rows must add up exactly to the header contract amount.
                                BigDecimal prorataamount = dataEntity.getBigDecimal("contractamount");
                                // The row expenseamount values are summed and must equal
                                // contractamount exactly. For example, a contract amount of 1000
                                // passes with rows of 300 and 700, but fails with 300 and 600.
                                BigDecimal totalexpenseamount = expenseEntrys.stream().map(v -> v.getBigDecimal("expenseamount")).reduce((total, amount) -> total.add(amount)).orElse(BigDecimal.ZERO);
                                if (totalexpenseamount.compareTo(prorataamount) != 0) {
                                    String err = ResManager.loadKDString("付款计划分录含税金额合计不等于单头合同金额。", "ContractToChangeBillOp_9", "fi-er-opplugin", new Object[0]);
                                    this.addErrorMessage(extendedDataEntity, err);
                                    continue;
                                }
                            }

                        }


                    }


                }
            }
        });
        // These two validators are added after the inline one, so the same operation runs all
        // three.
        e.addValidator(new ErContractProjectAmountValidator());
        e.addValidator(new ErContractCodeValidator());

    }

}
