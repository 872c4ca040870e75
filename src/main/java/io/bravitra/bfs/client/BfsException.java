package io.bravitra.bfs.client;

/**
 * A failed talk with the file service: the service's error (errcode, errmsg) or a network or
 * file error.
 */
public class BfsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public BfsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BfsException(String message) {
        this(-1, message);
    }

    public BfsException(Throwable cause) {
        super(cause);
        this.errorCode = -1;
    }

    /**
     * The service's errcode, or -1 when the failure did not come from the service.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
