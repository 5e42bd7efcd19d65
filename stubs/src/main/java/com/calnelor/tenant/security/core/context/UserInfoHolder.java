// Stand-in for the maker's tenant-security UserInfoHolder: the current thread's signed-in user.
package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

public final class UserInfoHolder {

    private static final ThreadLocal<IAuthorizedUser> USER = new ThreadLocal<>();

    /** The current thread's user, or null when nobody is signed in. */
    public static IAuthorizedUser get() {
        return USER.get();
    }

    /** Makes the user the current thread's user (null clears it). */
    public static void put(IAuthorizedUser user) {
        if (null == user) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }

    /** Forgets the current thread's user. */
    public static void clearContext() {
        USER.remove();
    }

    private UserInfoHolder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
