// Stand-in for the host platform: which plug-in hears the user's answer to a message box, under which id.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugIn;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugIn) {
        this.callBackId = callBackId;
        this.plugIn = plugIn;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugIn() {
        return plugIn;
    }
}
