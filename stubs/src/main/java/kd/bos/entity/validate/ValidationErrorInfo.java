// Stand-in for the host platform: one message of a validator.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final String message;
    private final boolean error;

    public ValidationErrorInfo(Object pkValue, String message, boolean error) {
        this.pkValue = pkValue;
        this.message = message;
        this.error = error;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    /** False for a warning, which does not stop the operation. */
    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return (error ? "error: " : "warning: ") + message;
    }
}
