/*
 * Holds application-wide settings bound from properties under the common prefix, and each field
 * keeps its default unless a property overrides it. Several values stay unparsed strings whose
 * defaults pack name:value pairs separated by semicolons, or codes separated by commas.
 */
package com.calnelor.monitoring.service.infrastructure.configuration.setting;

import com.google.common.collect.Lists;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "common")
@Data
public class CommonProperties {

  /**
   * 记录的event
   */
  private String recordEvents = "";
  /**
   * 生成预警规则的statusCode
   */
  private String warnRuleStatusCodes = "TXWRECMI8099,TXWRCTWEB097,LGDPAPPR0001";
  /**
   * 缓存上限
   */
  private String cacheLimit = "companies:200;";
  /**
   * 预警类型与event的对应关系
   */
  private String warnTypeEvents = "0:seller_makeout_pid";
  /**
   * 清除数据的batch value
   */
  private Integer clearBatchSize = 200;
  /**
   * 清除数据迁移day
   */
  private String dataClear = "janusMappingDao:30;janusTerritoryReceiveStatusDao:30";
  /**
   * 忽略event前缀
   */
  private String ignoreEvtPrefix = "client_issue";
  private String omit = "...";
  private int max = 3;
  /**
   * Defaults to a one-element list holding only the PID code, and a bound property replaces the
   * whole list.
   */
  private List<String> multiKeys = Lists.newArrayList(IndexDataType.PID.getCode());

  /**
   * 根据IndexDataType枚举,自动配置需要展示的通用键值对类型
   */
  private List<String> generalTraceKeys = Stream.of(IndexDataType.values())
      .map(IndexDataType::getCode).collect(Collectors.toList());
}
