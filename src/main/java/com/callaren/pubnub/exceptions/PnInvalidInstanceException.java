/*
 * A checked exception type with no behavior of its own. Each constructor passes its arguments
 * unchanged to the matching Exception constructor, so callers must declare or catch it.
 */
package com.callaren.pubnub.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnInvalidInstanceException extends Exception {

    private static final Logger LOGGER = LoggerFactory.getLogger(PnInvalidInstanceException.class);

    public PnInvalidInstanceException() {
        super();
    }

    public PnInvalidInstanceException(String message) {
        super(message);
    }

    public PnInvalidInstanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PnInvalidInstanceException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for enableSuppression discards suppressed exceptions, and passing false for
     * writableStackTrace leaves the stack trace unfilled.
     */
    public PnInvalidInstanceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
