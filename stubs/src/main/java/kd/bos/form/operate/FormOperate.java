// Stand-in for the host platform: an operation invoked from a form.
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;
    private String type;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    /** The operation's type from the metadata (save, submit, ...). */
    public String getType() {
        return type;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
