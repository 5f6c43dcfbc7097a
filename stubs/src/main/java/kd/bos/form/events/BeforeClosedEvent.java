// Stand-in for the host platform: a form is about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Closing does not ask about changes of fields that are not on the form. */
    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
