/*
 * Carries one company's invoice cloud settings. KingdeeInvoiceCloudConfig builds it,
 * AbstractAction.getToken sends the client id and secret to obtain a token, and the query service
 * encrypts request bodies with the encrypt key.
 */
package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 公司的发票云配置: 税号、接入账号及加密密钥
 */
public class InvoiceCloudCfgBO {

    private String taxRegNum;
    private String clientId;
    private String clientSecret;
    private String encryptKey;

    public InvoiceCloudCfgBO(String taxRegNum, String clientId, String clientSecret, String encryptKey) {
        this.taxRegNum = taxRegNum;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.encryptKey = encryptKey;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }
}
