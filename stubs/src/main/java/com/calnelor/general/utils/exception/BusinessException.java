// Stand-in for the maker's general-utils BusinessException: a business rule failure with a "{}"-formatted message.
package com.calnelor.general.utils.exception;

import org.slf4j.helpers.MessageFormatter;

public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message; each "{}" in it is replaced by the next argument
     * @param args    the arguments
     */
    public BusinessException(String message, Object... args) {
        super(null == args || args.length == 0 ? message : MessageFormatter.arrayFormat(message, args).getMessage());
    }
}
