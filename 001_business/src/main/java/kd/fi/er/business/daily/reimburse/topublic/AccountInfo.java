/*
 * An immutable value that carries an account number, account name and bank key from the account
 * lookups to the bill fields they fill.
 */
package kd.fi.er.business.daily.reimburse.topublic;

/**
 * 收款账户信息: 银行账号、账户名称、开户银行
 */
public class AccountInfo {

    private final String account;

    private final String accountName;

    /**
     * Typed Object; the lookups pass the result of ErCommonUtils.getPk here.
     */
    private final Object beBank;

    public AccountInfo(String account, String accountName, Object beBank) {
        this.account = account;
        this.accountName = accountName;
        this.beBank = beBank;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * 开户银行主键
     */
    public Object getBeBank() {
        return beBank;
    }
}
