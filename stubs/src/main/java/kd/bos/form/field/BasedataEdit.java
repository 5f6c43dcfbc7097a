// Stand-in for the host platform: the edit of a basedata field; its F7 list asks the listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private boolean f7BatchFill = true;
    private int clicks;

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Driver side: who hears beforeF7Select. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    /** Driver side: whether choosing several records in the F7 fills several rows. */
    public boolean isF7BatchFill() {
        return f7BatchFill;
    }

    /** Opens the F7 list of the field on the client, as the user's click on its button would. */
    public void click() {
        clicks++;
    }

    /** Driver side: how often the plug-ins opened the F7 list. */
    public int getClicks() {
        return clicks;
    }
}
