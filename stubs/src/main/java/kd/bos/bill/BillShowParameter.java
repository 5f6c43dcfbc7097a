// Stand-in for the host platform: what a bill form is opened with; a pk opens an existing bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The form opens as its pk says; the stand-in does not read this status. */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
