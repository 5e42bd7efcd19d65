// Stand-in for the maker's general starter auto-configuration: SpringCtxUtil, RedisService and the request trace id filter.
package com.calnelor.general.starter;

import com.calnelor.general.cache.RedisService;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.starter.logger.TraceIdFilter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

@AutoConfiguration(after = RedisAutoConfiguration.class)
@Import({SpringCtxUtil.class, RedisService.class})
public class GeneralStarterAutoConfiguration {

    /** Runs first on every request, so that everything after it logs with the trace id. */
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public FilterRegistrationBean<TraceIdFilter> traceIdFilterRegistration() {
        FilterRegistrationBean<TraceIdFilter> registration = new FilterRegistrationBean<>(new TraceIdFilter());
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        registration.addUrlPatterns("/*");
        return registration;
    }
}
