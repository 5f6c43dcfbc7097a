// Stand-in for the host platform: a business error shown to the user; it fails the operation.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
