/*
 * Builds invoice cloud endpoint addresses by appending a fixed path to the base address, which is
 * read from the ErStdConfig key invoicecloud.url on each call. Every address except the token
 * endpoint carries the token as the access_token query parameter.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 发票云接口地址, 服务地址取自配置 invoicecloud.url
 */
public class AllInvoiceUrl {

    /**
     * 获取令牌
     */
    public static String getToken() {
        // There is no token parameter here: this is the address that AbstractAction.getToken posts
        // the client id and secret to.
        return ErStdConfig.get("invoicecloud.url") + "/token";
    }

    /**
     * 根据业务条件查询指定用户采集的发票
     */
    public static String selectInvoiceActionByUser(String token) {
        return ErStdConfig.get("invoicecloud.url") + "/invoice/selectByUser?access_token=" + token;
    }

    /**
     * 根据发票流水号批量查询发票
     */
    public static String queryInvoiceBySerialNos(String token) {
        return ErStdConfig.get("invoicecloud.url") + "/invoice/queryBySerialNos?access_token=" + token;
    }

    /**
     * 发票夹页面(移动端)
     */
    public static String invoicePackage(String token) {
        return ErStdConfig.get("invoicecloud.url") + "/invoicepackage?access_token=" + token;
    }

    /**
     * 发票列表页面
     */
    public static String invoiceList(String token) {
        return ErStdConfig.get("invoicecloud.url") + "/invoice/list?access_token=" + token;
    }
}
