/*
 * Renders a throwable's printed stack trace, causes included, into a String; a null throwable
 * gives an empty string.
 */
package com.calnelor.apollo.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into its stack trace text.
 */
public final class ErrorUtil {

    private ErrorUtil() {
    }

    public static String getStackMsg(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes it before the text is read.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
