/*
 * Feign client that reads the receipt records of one message by its id. The caller supplies a
 * serial number, an action and a token, which are placed in request headers along with a fixed
 * rpcType of http. The message id goes into the query string.
 */
package com.calnelor.monitoring.service.infrastructure.port;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.monitoring.service.api.model.ReceiptDTO;
import com.calnelor.monitoring.service.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

public interface AidedService extends ApiClient.Api {

    @RequestLine("GET /aided-api/api/message/receiptRecord?msgId={msgId}")
    @Headers({
            "rpcType: http",
            "serialNo: {serialNo}",
            "action: {action}",
            "Authentication: {authentication}"
    })
    ResponseEntity<List<ReceiptDTO>> receiptRecord(@Param("serialNo") final String serialNo,
                                                   @Param("action") final String action,
                                                   @Param("authentication") final String token,
                                                   @Param("msgId") final String msgId);
}
