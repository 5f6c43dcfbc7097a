// Stand-in for the host platform: what a bill or basedata form is opened with, and its status.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class BaseShowParameter extends BillShowParameter {
    private OperationStatus status;

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
