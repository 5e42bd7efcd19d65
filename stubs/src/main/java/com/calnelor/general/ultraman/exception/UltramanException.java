// Stand-in for the maker's UltramanException: a failure of the entity store.
package com.calnelor.general.ultraman.exception;

public class UltramanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UltramanException(String message) {
        super(message);
    }

    public UltramanException(String message, Throwable cause) {
        super(message, cause);
    }
}
