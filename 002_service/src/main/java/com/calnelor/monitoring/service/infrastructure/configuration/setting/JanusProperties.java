/*
 * Binds the janus-prefixed gateway URL, authentication value and action, and each stays null until
 * its property is set.
 */
package com.calnelor.monitoring.service.infrastructure.configuration.setting;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Janus api网关调用配置
 **/
@ConfigurationProperties(prefix = "janus")
@Component
@Data
public class JanusProperties {

  private String gateWayUrl;

  private String gateWayAuthentication;

  private String action;
}
