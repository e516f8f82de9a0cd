/*
 * Maps an IOException to an ErrorType by searching its message for known operating-system phrases.
 * A null message or no match gives UNKNOWN.
 */
package com.dalmeria.cattorrent.common.utils;

import com.dalmeria.cattorrent.common.model.ErrorType;

import java.io.IOException;

public class ExceptionUtils {
    public static ErrorType getErrorType(IOException exception) {
        final String message = exception.getMessage();
        if (message == null) {
            return ErrorType.UNKNOWN;
        }
        // The disk-full phrase is checked first, so a message containing both phrases yields
        // NO_SPACE.
        return message.contains("No space left on device") ? ErrorType.NO_SPACE : (message.contains("Permission denied") ? ErrorType.NO_RIGHTS : ErrorType.UNKNOWN);
    }
}
