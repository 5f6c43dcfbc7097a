// Stand-in for the host platform: the data a formula reads: the fields of one entry row, then those of
// the bill.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {
    private final IDataModel model;
    private DynamicObject activeRow;

    public RowDataModel(String entryKey, IDataModel model) {
        this.model = model;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    /** A field of the active row of the entry, or else of the bill; null when neither has it. */
    public Object getValue(String field) {
        if (activeRow != null && activeRow.getDynamicObjectType().getProperty(field) != null) {
            return activeRow.get(field);
        }
        DynamicObject bill = model.getDataEntity();
        return bill.getDynamicObjectType().getProperty(field) != null ? bill.get(field) : null;
    }
}
