// Stand-in for the maker's tenant-security UserType: kinds of signed-in callers and their token key.
package com.calnelor.tenant.security.token.domain;

public enum UserType {
    /** a person using the web pages */
    USER("x-access-token");

    private final String tokenKey;

    UserType(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    /** The cookie, header and parameter name that carries this kind of caller's token. */
    public String tokenKey() {
        return tokenKey;
    }
}
