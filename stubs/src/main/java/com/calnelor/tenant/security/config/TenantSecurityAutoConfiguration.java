// Stand-in for the maker's tenant-security auto-configuration: the context service, the client token and the sign-in filter.
package com.calnelor.tenant.security.config;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.client.service.ClientService;
import com.calnelor.tenant.security.core.filter.UserTokenFilter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

@AutoConfiguration
public class TenantSecurityAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ContextService contextService() {
        return new ContextService();
    }

    /** The service's client token; its name comes from tenant.security.client-id. */
    @Bean
    @ConditionalOnMissingBean
    public ClientService clientService(@Value("${tenant.security.client-id:monitoring-platform}") String clientId) {
        return new ClientService(clientId);
    }

    /** Sets the current user from the request's token, right after the trace id filter. */
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public FilterRegistrationBean<UserTokenFilter> userTokenFilterRegistration(ContextService contextService) {
        FilterRegistrationBean<UserTokenFilter> registration =
                new FilterRegistrationBean<>(new UserTokenFilter(contextService));
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
        registration.addUrlPatterns("/*");
        return registration;
    }
}
