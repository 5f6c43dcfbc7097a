// Stand-in for the host platform: one error or warning message of a validator.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final String message;
    private final boolean warning;

    public ValidationErrorInfo(Object pkValue, String message) {
        this(pkValue, message, false);
    }

    public ValidationErrorInfo(Object pkValue, String message, boolean warning) {
        this.pkValue = pkValue;
        this.message = message;
        this.warning = warning;
    }

    /** A warning does not stop the operation. */
    public boolean isWarning() {
        return warning;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
