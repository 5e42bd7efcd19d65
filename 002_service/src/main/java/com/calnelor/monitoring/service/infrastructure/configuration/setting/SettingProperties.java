/*
 * Binds the setting-prefixed properties and supplies the chain relation JSON as text or as a map.
 * When no chain relation is configured, it falls back to a classpath resource.
 */
package com.calnelor.monitoring.service.infrastructure.configuration.setting;

import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.PropsUtil;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "setting")
@Data
@Component
public class SettingProperties {

  /**
   * Public so other classes can build paths under the same root, and here it yields
   * schema/chain-relation.json.
   */
  public static final String RES_ROOT = "schema/";
  private static final String JSON_SUFFIX = ".json";

  /**
   * 链路关系配置
   */
  private String chainRelation;

  /**
   * 显示的自动事件类型
   */
  private String showAutoEvents = "0";

  /**
   * 未配置时从schema/chain-relation.json读取链路关系配置
   */
  public String getChainRelation() {
    // Blank covers null, empty and whitespace-only values. The loaded text is stored in the field,
    // so a non-blank result is read only once.
    if (StringUtils.isBlank(chainRelation)) {
      chainRelation = GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT
          .concat("chain-relation").concat(JSON_SUFFIX)));
    }
    return chainRelation;
  }

  /**
   * 将链路关系配置解析为Map
   */
  public Map<String, Object> getChainRelationMap() {
    // Each call parses the JSON again into a raw Map.
    return JsonUtil.parseObject(getChainRelation(), Map.class);
  }


}
