/*
 * Holds one value, and calculateInvoiceSet compares its name with each setting's serviceitem
 * string.
 */
package kd.fi.er.business.servicehelper.invoice;

/**
 * 开票设置的开票项目: 服务费
 */
public enum Serviceitem {
    SERVICE
}
