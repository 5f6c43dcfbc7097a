// Stand-in for the host platform: the design of a form; its caption comes from the form's metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Metadata;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public LocaleString getCaption() {
        return new LocaleString(Metadata.file(formId).getString("caption"));
    }
}
