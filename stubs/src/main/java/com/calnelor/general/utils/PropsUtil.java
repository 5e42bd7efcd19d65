// Stand-in for the maker's general-utils PropsUtil: class path resources (called members only).
package com.calnelor.general.utils;

import java.io.InputStream;

public final class PropsUtil {

    /**
     * The class path resource at that path (a leading "/" is allowed), or null when there is none.
     */
    public static InputStream getResourceAsStream(String path) {
        if (null == path) {
            return null;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = PropsUtil.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(name);
        return null != in ? in : PropsUtil.class.getClassLoader().getResourceAsStream(name);
    }

    private PropsUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
