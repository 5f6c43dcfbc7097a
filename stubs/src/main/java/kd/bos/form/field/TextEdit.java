// Stand-in for the host platform: the edit of a text field; the click on its button reaches the plug-ins.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }

    /** The host delivers every click to every plug-in of the form; registering only names the listener. */
    public void addClickListener(ClickListener listener) {
    }
}
