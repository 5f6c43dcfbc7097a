// Stand-in for the host platform: the edit of a basedata field; its F7 list asks the listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    private final IClientViewProxy view;

    public BasedataEdit(String key, IClientViewProxy view) {
        super(key);
        this.view = view;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Driver side: who hears beforeF7Select. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    /** Whether choosing several records fills several rows; the stand-in's F7 list only lists records (FormView.openF7). */
    public void setF7BatchFill(boolean f7BatchFill) {
    }

    /**
     * Opens the F7 list of the field on the client; the stand-in has no client, so the view records
     * the call and the driver opens the list with FormView.openF7.
     */
    public void click() {
        view.invokeControlMethod(getKey(), "click");
    }
}
