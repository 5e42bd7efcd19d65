// Stand-in for the maker's tenant-security signed-in user (called members only).
package com.calnelor.tenant.security.core.domain;

public interface IAuthorizedUser {

    Long getId();

    /** the user's display name */
    String getUserName();

    /** the user's account name */
    String getUsername();

    Long getTenantId();

    String getTenantCode();
}
