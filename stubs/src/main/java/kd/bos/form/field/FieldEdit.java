// Stand-in for the host platform: the edit of a field; it keeps whether the user must fill it.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Driver side: whether the field shows as mandatory. */
    public boolean isMustInput() {
        return mustInput;
    }
}
