// Stand-in for the host platform: the F7 list of a field in a row is about to open with this parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private final FormShowParameter formShowParameter;
    private final IDataEntityProperty property;

    /** The F7 of the field of that property. */
    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter, IDataEntityProperty property) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
