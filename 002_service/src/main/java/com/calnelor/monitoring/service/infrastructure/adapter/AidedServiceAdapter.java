/*
 * Fetches the receipt records for a message id from the remote AidedService and caches them in
 * Redis under "janus:" plus the id. The cache is checked first. On a miss the remote call is made
 * with the action and gateway authentication from JanusProperties, and a successful result is
 * stored for seven days, or one minute if any receipt has status "2". Any failure, or a response
 * that is not OK, yields an empty list, which is not cached.
 */
package com.calnelor.monitoring.service.infrastructure.adapter;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.general.cache.RedisService;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.monitoring.service.api.model.ReceiptDTO;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.JanusProperties;
import com.calnelor.monitoring.service.infrastructure.port.AidedService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AidedServiceAdapter {
  private static final Logger log = LoggerFactory.getLogger(AidedServiceAdapter.class);

  private final JanusProperties janusProperties;
  private final AidedService aidedService;
  private final RedisService redisService;

  public List<ReceiptDTO> listReceipt(String msgId) {
    String key = "janus:"+msgId;
    try {

      // The cached value is cast to a receipt list without a check. A cached empty list is still
      // non-null, so it is returned without a remote call.
      List<ReceiptDTO> cache = (List<ReceiptDTO>) redisService.get(key);
      if (null != cache) {
        log.info("aidedService.receiptRecord msgId:{} load from cache {}",msgId, JsonUtil.toJsonString(cache));
        return cache;
      }
      // A fresh serial number for each remote call lets the request and response be matched up in
      // the logs.
      String serialNo = IdUtil.fastSimpleUUID();
      ResponseEntity<List<ReceiptDTO>> response = aidedService.receiptRecord(serialNo, janusProperties.getAction(), janusProperties.getGateWayAuthentication(),msgId);
      log.info("aidedService.receiptRecord msgId:{} serialNo:{} response:{}",msgId, serialNo,JsonUtil.toJsonString(response));
      // Only an OK code with a non-null result is cached and returned. Anything else falls through
      // to the empty list.
      if (CommonResponse.OK.toString().equals(response.getCode()) && null != response.getResult()) {
        // receipts still in status "2" are cached only briefly so they get refreshed
        if (response.getResult().stream().noneMatch(p->"2".equals(p.getStatus()))) {
          redisService.set(key, response.getResult(), 7L, TimeUnit.DAYS);
        }else{
          redisService.set(key, response.getResult(), 1L, TimeUnit.MINUTES);
        }
        return response.getResult();
      }
    } catch (Exception e) {
      // Exceptions from Redis, from the remote call or from the cast are all logged and turned
      // into an empty list, so callers never see a failure.
      log.error("aidedService.receiptRecord error", e);
    }
    return Collections.emptyList();
  }

  public AidedServiceAdapter(final JanusProperties janusProperties,
                             final AidedService aidedService,
                             final RedisService redisService) {
    this.janusProperties = janusProperties;
    this.aidedService = aidedService;
    this.redisService = redisService;
  }
}
