/*
 * Resolves payee bank accounts for two kinds of payer. An organisation's accounts are rows of
 * am_accountbank keyed by company, while a supplier's or customer's are rows of its own entry_bank
 * collection. getPayerDefaultInfo chooses one account and getBankInfo reads one by key, and both
 * turn the record into an AccountInfo. Payer types other than these three yield null.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 对公报销收款人账户工具类: 供应商、客户取其银行信息分录, 组织取其银行账户
 */
public class PublicReimbursePayerAcctUtils {

    /**
     * 收款人的默认账户, 无默认时取第一个, 无账户返回null
     *
     * @param payerType 收款人类型
     * @param payerId   收款人
     */
    public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
        if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
            // Only id and isdefault are queried; the chosen row's id is passed to getBankInfo,
            // which loads the full account.
            DynamicObjectCollection accounts = QueryServiceHelper.query("am_accountbank", "id,isdefault",
                    new QFilter[]{new QFilter("company", "=", payerId)});
            // Prefers the first row flagged as default, otherwise the first row; with no rows the
            // result is null. Example: rows A (not default) and B (default) give B.
            DynamicObject account = accounts.stream().filter(acc -> acc.getBoolean("isdefault")).findFirst()
                    .orElse(accounts.isEmpty() ? null : accounts.get(0));
            return account == null ? null : getBankInfo(payerType, account.getLong("id"));
        }
        if (!isBankEntryType(payerType)) {
            return null;
        }
        DynamicObject payer = BusinessDataServiceHelper.loadSingle(payerId, payerType);
        // Checked first so that the fallback banks.get(0) below always has a row.
        if (payer == null || payer.getDynamicObjectCollection("entry_bank").isEmpty()) {
            return null;
        }
        DynamicObjectCollection banks = payer.getDynamicObjectCollection("entry_bank");
        DynamicObject bank = banks.stream().filter(row -> row.getBoolean("isdefault_bank")).findFirst().orElse(banks.get(0));
        return toAccountInfo(bank);
    }

    /**
     * 按账户主键取账户信息: 组织为银行账户主键, 供应商、客户为银行信息分录主键
     */
    public static AccountInfo getBankInfo(String payerType, Long key) {
        if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
            DynamicObject account = BusinessDataServiceHelper.loadSingle(key, "am_accountbank");
            // A missing account gives null; the bank field is reduced to its key.
            return account == null ? null
                    : new AccountInfo(account.getString("bankaccountnumber"), account.getString("acctname"), ErCommonUtils.getPk(account.get("bank")));
        }
        if (!isBankEntryType(payerType)) {
            return null;
        }
        // Loads the payer whose entry_bank holds the key, reading only that collection; the
        // matching row is then found by comparing the key with each row's primary key.
        DynamicObject payer = BusinessDataServiceHelper.loadSingle(payerType, "entry_bank",
                new QFilter[]{new QFilter("entry_bank.id", "=", key)});
        if (payer == null) {
            return null;
        }
        return payer.getDynamicObjectCollection("entry_bank").stream().filter(row -> key.equals(row.getPkValue()))
                .findFirst().map(PublicReimbursePayerAcctUtils::toAccountInfo).orElse(null);
    }

    private static boolean isBankEntryType(String payerType) {
        return PayerTypeEnum.SUPPLIER.getType().equals(payerType) || PayerTypeEnum.CUSTOMER.getType().equals(payerType);
    }

    private static AccountInfo toAccountInfo(DynamicObject bank) {
        return new AccountInfo(bank.getString("bankaccount"), bank.getString("accountname"), ErCommonUtils.getPk(bank.get("bank")));
    }
}
