// Stand-in for the host platform: the variables an operation is run with.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    /** No operation of the stand-in reads a variable. */
    public void setVariableValue(String name, String value) {
    }
}
