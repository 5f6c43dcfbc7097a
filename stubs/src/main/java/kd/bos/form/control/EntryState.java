// Stand-in for the host platform: the state of an entry grid on the client.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class EntryState {
    private final IDataModel model;
    private final String entryKey;

    public EntryState(IDataModel model, String entryKey) {
        this.model = model;
        this.entryKey = entryKey;
    }

    /** The row the user focused: the model's current row of the entry. */
    public int getFocusRow() {
        return model.getEntryCurrentRowIndex(entryKey);
    }
}
