/*
 * Returns a tenant's companies from a user center service, with a JSON copy cached in Redis for 30
 * minutes. getCompanies reads the cache first. On a miss it pages through the remote service 100
 * at a time until the requested count covers the reported total. It caches only when a "companies"
 * limit is configured, the total is within it and the list is non-empty. A non-success code or an
 * exception returns whatever was gathered so far, without caching.
 */
package com.calnelor.monitoring.service.infrastructure.adapter;

import com.google.common.collect.Lists;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.general.cache.RedisService;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyContent;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyResult;
import com.calnelor.monitoring.service.infrastructure.port.UserCenterService;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserCenterAdapter {
  private static final Logger log = LoggerFactory.getLogger(UserCenterAdapter.class);
  private final CommonProperties commonProperties;
  private final RedisService redisService;
  private final UserCenterService userCenterService;

  public List<CompanyContent> getCompanies(Long tenantId) {
    // A null tenantId gives the key "companies:null".
    String cacheKey = String.format("companies:%s", tenantId);
    Object cacheValue = redisService.get(cacheKey);
    // A cache hit skips all remote calls.
    if (null != cacheValue) {
      List<CompanyContent> companyContents = JsonUtil.parseArray(cacheValue.toString(), CompanyContent.class);
      log.info("getCompanies from cache[{}] valueSize[{}]", cacheKey, companyContents.size());
      return companyContents;
    }
    List<CompanyContent> companyContents = Lists.newArrayList();
    final int size = 100;
    try {
      int total = 0;
      int current = 1;
      int queryTotal = 0;
      // The do-while always sends at least one request. With total 250, pages 1, 2 and 3 are
      // fetched, queryTotal reaches 300 and the loop stops.
      do {
        ResponseEntity<CompanyResult> response = userCenterService.getCompanies(tenantId,null, current, size);
        // Only code "1" counts as success. Any other code returns the pages collected so far and
        // skips caching.
        if (!response.getCode().equals("1")) {
          log.warn("getCompanies tenantId={} response={}",tenantId, response.getMessage());
          return companyContents;
        }
        current++;
        queryTotal += size;
        // The total is re-read from every page, so the loop follows the latest count reported.
        total = response.getResult().getTotalElements();
        companyContents.addAll(response.getResult().getContent());

      } while (queryTotal < total);
      // only cache when the tenant's company count is within the configured limit
      Map<String, String> confMap = CommonUtils.str2Map(commonProperties.getCacheLimit());
      // The cacheLimit setting is parsed into a map. Without a usable "companies" entry, limit is
      // null and nothing is cached.
      Integer limit = GeneralUtil.asInteger(confMap.get("companies"));
      if (null != limit && total <= limit && CollectionUtils.isNotEmpty(companyContents)) {
        redisService.set(cacheKey, JsonUtil.toJsonString(companyContents), 30L, TimeUnit.MINUTES);
      }
    } catch (Exception e) {
      // Any failure while fetching, parsing or caching is logged, and the partly filled list is
      // still returned.
      log.error("getCompanies {} error {}",tenantId,e.getMessage(), e);
    }
    return companyContents;
  }

  public UserCenterAdapter(final CommonProperties commonProperties, final RedisService redisService,
                           final UserCenterService userCenterService) {
    this.commonProperties = commonProperties;
    this.redisService = redisService;
    this.userCenterService = userCenterService;
  }
}
