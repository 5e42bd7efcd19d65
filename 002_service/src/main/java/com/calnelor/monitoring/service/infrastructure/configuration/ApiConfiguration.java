/*
 * Declares the outbound HTTP clients as Spring beans. Three Feign interfaces are built through the
 * ApiClient builder chain, and all three share the injected OkHttpClient, default request options
 * and a FeignErrorDecoder. They differ in base URL and request interceptor. A separate
 * RestTemplate bean runs on a differently qualified OkHttpClient.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import com.calnelor.general.cache.RedisService;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.JanusProperties;
import com.calnelor.monitoring.service.infrastructure.feign.ApiClient;
import com.calnelor.monitoring.service.infrastructure.feign.CurrentUserInterceptor;
import com.calnelor.monitoring.service.infrastructure.feign.FeignErrorDecoder;
import com.calnelor.monitoring.service.infrastructure.feign.XxlJobUserInterceptor;
import com.calnelor.monitoring.service.infrastructure.port.AidedService;
import com.calnelor.monitoring.service.infrastructure.port.UserCenterService;
import com.calnelor.monitoring.service.infrastructure.port.XxlJobService;

import feign.Request;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class ApiConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ApiConfiguration.class);

    /**
     * Falls back to the literal gateway address when the property is absent.
     */
    @Value("${xforce.tenant.gateway:http://gateway.example}")
    private String gatewayUrl;

    @Resource
    private JanusProperties janusProperties;

    /**
     * One client instance shared by all three Feign beans; the RestTemplate bean uses the
     * "tenantOkHttpClient" instance instead.
     */
    @Autowired
    private OkHttpClient okHttpClient;

    /**
     * Calls go to gatewayUrl, and each request passes through CurrentUserInterceptor before it is
     * sent.
     */
    @Bean
    public UserCenterService userCenterService() {
        return new ApiClient(new Request.Options(), okHttpClient)
                .basePath(gatewayUrl)
                .requestInterceptor(new CurrentUserInterceptor())
                .errorDecoder(new FeignErrorDecoder())
                .buildClient(UserCenterService.class);
    }

    /**
     * The base URL comes from JanusProperties. No interceptor is added, so requests go out without
     * extra headers from this configuration.
     */
    @Bean
    public AidedService aidedService() {
        return new ApiClient(new Request.Options(), okHttpClient)
                .basePath(janusProperties.getGateWayUrl())
                .errorDecoder(new FeignErrorDecoder())
                .buildClient(AidedService.class);
    }

    /**
     * The three placeholders have no defaults, so the context fails to start if any property is
     * missing. The interceptor receives the credentials, the admin address and RedisService.
     */
    @Bean
    public XxlJobService xxlJobService(@Value("${xxl.job.admin.addresses}") String adminAddresses,
                                       @Value("${xxl.job.admin.username}") String username,
                                       @Value("${xxl.job.admin.password}") String password,
                                       RedisService redisService) {
        return new ApiClient(new Request.Options(), okHttpClient)
                .basePath(adminAddresses)
                .requestInterceptor(new XxlJobUserInterceptor(username, password, adminAddresses, redisService))
                .errorDecoder(new FeignErrorDecoder())
                .buildClient(XxlJobService.class);
    }

    /**
     * Registered under an explicit name so consumers can select it by qualifier among other
     * RestTemplate beans.
     */
    @Bean(name = "monitorRestTemplate")
    public RestTemplate restTemplate(@Qualifier("tenantOkHttpClient") OkHttpClient tenantOkHttpClient) {
        return new RestTemplate(new OkHttp3ClientHttpRequestFactory(tenantOkHttpClient));
    }
}
