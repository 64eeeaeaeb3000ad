// Stand-in for the host platform: a business exception whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The message is the code's message format filled with the args. */
    public KDBizException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
