/*
 * Creates the xxl-job executor bean from the xxl.job.* properties and copies each value into the
 * executor through its setter before handing it to Spring.
 */
package com.calnelor.monitoring.service.infrastructure.configuration;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xxl-job 执行器: 向 admin 注册, 接收 admin 的触发并运行 @XxlJob 处理器
 */
@Configuration
public class XxlJobConfiguration {

    /**
     * Only accessToken and logretentiondays have defaults, an empty string and 3 days. A missing
     * admin address, appname, ip, port or logpath stops startup because its placeholder cannot be
     * resolved. port must also parse as an int.
     */
    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses}") String adminAddresses,
                                               @Value("${xxl.job.executor.appname}") String appname,
                                               @Value("${xxl.job.executor.ip}") String ip,
                                               @Value("${xxl.job.executor.port}") int port,
                                               @Value("${xxl.job.accessToken:}") String accessToken,
                                               @Value("${xxl.job.executor.logpath}") String logPath,
                                               @Value("${xxl.job.executor.logretentiondays:3}") int logRetentionDays) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAppname(appname);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setAccessToken(accessToken);
        executor.setLogPath(logPath);
        executor.setLogRetentionDays(logRetentionDays);
        return executor;
    }
}
