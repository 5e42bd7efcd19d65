// Stand-in for the maker's tenant-security ClientService: the service's own token for calls to other services.
package com.calnelor.tenant.security.client.service;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.TokenCodec;

public class ClientService {

    private final String token;

    /**
     * @param clientId the service's client name (property tenant.security.client-id)
     */
    public ClientService(String clientId) {
        this.token = TokenCodec.encode(AuthorizedUser.builder().userName(clientId).username(clientId).build());
    }

    /** The service's token, in the same form as a user's token. */
    public String token() {
        return token;
    }
}
