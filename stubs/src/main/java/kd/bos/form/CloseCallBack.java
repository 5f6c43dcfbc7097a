// Stand-in for the host platform: which plug-in hears that a child form closed, under which action id.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final AbstractFormPlugin plugIn;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugIn, String actionId) {
        this.plugIn = plugIn;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugIn() {
        return plugIn;
    }

    public String getActionId() {
        return actionId;
    }
}
