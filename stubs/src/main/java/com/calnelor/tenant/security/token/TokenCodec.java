// Stand-in for the maker's tenant-security tokens: a token is the user's JSON, plain or base64url-encoded (no signature, no accounts).
package com.calnelor.tenant.security.token;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class TokenCodec {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The user's token: base64url (no padding) of {"id","userName","username","tenantId","tenantCode"}.
     */
    public static String encode(IAuthorizedUser user) {
        AuthorizedUser plain = new AuthorizedUser(user.getId(), user.getUserName(), user.getUsername(),
                user.getTenantId(), user.getTenantCode());
        try {
            byte[] json = MAPPER.writeValueAsBytes(plain);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot write a token", e);
        }
    }

    /**
     * The user a token names; the token is that user's JSON, plain or base64url/base64-encoded.
     *
     * @throws IllegalArgumentException when the token is neither
     */
    public static IAuthorizedUser decode(String token) {
        String text = token.trim();
        if (!text.startsWith("{")) {
            try {
                text = new String(Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_')),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("token is not base64", e);
            }
        }
        try {
            return MAPPER.readValue(text, AuthorizedUser.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("token is not a user's JSON", e);
        }
    }

    private TokenCodec() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
