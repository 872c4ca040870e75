package com.velrotra.http;

/**
 * A request of {@link HttpUtils} that did not answer 200: the HTTP status it got (204 included,
 * which callers of PUT take as "saved"), or -1 when no answer came at all, with the body or the
 * cause as message.
 */
public class CommonException extends Exception {
    public static final int NO_ANSWER = -1;

    private final int errorCode;

    public CommonException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CommonException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = NO_ANSWER;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
