// Stand-in for the host platform: the attachment panel of a bill; it shows the attachments stored
// for the bill under the panel's key.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private final IFormView view;

    public AttachmentPanel(String key, IFormView view) {
        super(key);
        this.view = view;
    }

    public List<Map<String, Object>> getAttachmentData() {
        return AttachmentServiceHelper.getAttachments(view.getEntityId(), view.getModel().getDataEntity().getPkValue(), getKey());
    }
}
