/*
 * Defines a contract for collecting the classes found under a package, optionally narrowed by a
 * predicate.
 */
package com.calnelor.apollo.client.scan;

import java.util.Set;
import java.util.function.Predicate;

/**
 * search class in packages
 */
public interface IScan {

    String CLASS_SUFFIX = ".class";

    Set<Class<?>> search(final String packageName, final Predicate<Class<?>> filter);

    default Set<Class<?>> search(final String packageName) {
        // Delegates with a null filter, which the two-argument implementation receives as is.
        return search(packageName, null);
    }

}
