/*
 * Copies the current user's token from the inbound web request onto each outgoing Feign call,
 * under the header name given by the user token key. It reads the servlet request bound to the
 * calling thread through RequestContextHolder, so a Feign call must run on a thread that is
 * serving a web request.
 */
package com.calnelor.monitoring.service.infrastructure.feign;

import com.calnelor.tenant.security.token.domain.UserType;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.WebUtils;

public class CurrentUserInterceptor implements RequestInterceptor {


    @Override
    public void apply(RequestTemplate template) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        // The lookup order is cookie, then header, then request parameter. The header is read only
        // when the cookie is absent, and the parameter only when the header is blank.
        Cookie cookie = WebUtils.getCookie(request, UserType.USER.tokenKey());
        String token;
        if (cookie != null) {
            token = cookie.getValue();
        } else {
            token = request.getHeader(UserType.USER.tokenKey());
            if(StringUtils.isBlank(token)) {
                token = WebUtils.findParameterValue(request, UserType.USER.tokenKey());
            }
        }
        // The token is null here when none of the three sources held it, and it is forwarded as it
        // is.
        template.header(UserType.USER.tokenKey(), token);
    }

}
