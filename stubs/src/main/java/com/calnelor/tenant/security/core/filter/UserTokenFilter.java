// Stand-in for the maker's tenant-security sign-in filter: reads the request's token and sets the current user for the request.
package com.calnelor.tenant.security.core.filter;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.TokenCodec;
import com.calnelor.tenant.security.token.domain.UserType;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/**
 * The token comes from the cookie, else the header, else the parameter named UserType.USER.tokenKey().
 * A request without a token goes on with no user; a token that is no user's answers 401.
 */
public class UserTokenFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(UserTokenFilter.class);

    private final ContextService contextService;

    public UserTokenFilter(ContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String token = token(request);
        IAuthorizedUser user = null;
        if (null != token && !token.isBlank()) {
            try {
                user = TokenCodec.decode(token);
            } catch (IllegalArgumentException e) {
                log.warn("rejected a bad token on {}: {}", request.getRequestURI(), e.getMessage());
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid token");
                return;
            }
        }
        try {
            UserInfoHolder.put(user);
            contextService.set("user", user);
            chain.doFilter(request, response);
        } finally {
            UserInfoHolder.clearContext();
            contextService.clear();
        }
    }

    private static String token(HttpServletRequest request) {
        String key = UserType.USER.tokenKey();
        Cookie cookie = WebUtils.getCookie(request, key);
        if (null != cookie && null != cookie.getValue() && !cookie.getValue().isBlank()) {
            return cookie.getValue();
        }
        String header = request.getHeader(key);
        return null != header && !header.isBlank() ? header : WebUtils.findParameterValue(request, key);
    }
}
