/*
 * Checked exception carrying only a message, so callers must declare or catch invoice cloud
 * failures.
 */
package kd.fi.er.common.exception.invoice;

/**
 * 发票云异常
 */
public class InvoiceCloudException extends Exception {

    public InvoiceCloudException(String message) {
        super(message);
    }
}
