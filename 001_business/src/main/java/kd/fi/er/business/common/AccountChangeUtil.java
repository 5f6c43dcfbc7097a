/*
 * Helps the change entry of an account change bill pick a payee account.
 * selectAccountByChangePayer reads the payer type and payer of the entry's current row and builds
 * a filtered list for choosing an account. fillBankInfo writes a chosen AccountInfo back into the
 * row's account, account name and bank fields. getPayerType reads the type from the same current
 * row, so the result depends on which row is focused.
 */
package kd.fi.er.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 账户变更单工具类: 按变更后收款人选择账户并回填
 */
public class AccountChangeUtil {

    private static final String CHANGE_ENTRY = "changeentry";

    /**
     * 变更后收款人的账户列表: 供应商、客户列出其银行信息, 组织列出其银行账户; 未选收款人或类型无账户时返回null
     */
    public static ListShowParameter selectAccountByChangePayer(IFormView view, IDataModel model) {
        // With no current row the index is negative; getPayerType then returns null, no branch
        // matches, and the method returns before reading any field.
        int row = model.getEntryCurrentRowIndex(CHANGE_ENTRY);
        String payerType = getPayerType(view, model);
        String payerField;
        if (PayerTypeEnum.SUPPLIER.getType().equals(payerType)) {
            payerField = "changesupplier";
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payerType)) {
            payerField = "changecustomer";
        } else if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
            payerField = "changecasorg";
        } else {
            return null;
        }
        DynamicObject payer = (DynamicObject) model.getValue(payerField, row);
        if (payer == null) {
            return null;
        }
        ListShowParameter lsp = new ListShowParameter();
        // An organisation's accounts live in am_accountbank and are matched by company. Supplier
        // and customer lists open the payer's own form, using the payer type as the form id,
        // filtered to that single record.
        if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
            lsp.setBillFormId("am_accountbank");
            lsp.getListFilterParameter().getQFilters().add(new QFilter("company", "=", payer.getPkValue()));
        } else {
            lsp.setBillFormId(payerType);
            lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "=", payer.getPkValue()));
        }
        return lsp;
    }

    /**
     * 当前变更行的收款人类型
     */
    public static String getPayerType(IFormView view, IDataModel model) {
        int row = model.getEntryCurrentRowIndex(CHANGE_ENTRY);
        return row < 0 ? null : (String) model.getValue("changepayertype", row);
    }

    /**
     * 账户信息回填到变更行
     */
    public static void fillBankInfo(IDataModel model, AccountInfo info, int row) {
        if (info == null || row < 0) {
            return;
        }
        model.setValue("changepayeraccount", info.getAccount(), row);
        model.setValue("changepayeraccountname", info.getAccountName(), row);
        model.setValue("changepayerbank", info.getBeBank(), row);
    }
}
