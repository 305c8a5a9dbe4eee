// Stand-in for the host platform's business exception: unchecked, with the error code's message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.message);
    }
}
