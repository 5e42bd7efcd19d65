/*
 * Scheduled XXL-JOB entry point registered as getTerritoryReceiveHandler. Each run logs its
 * argument and hands all work to JanusService.pullTerritoryReceipt, keeping no state between runs.
 */
package com.calnelor.monitoring.service.application.handler.schedule;

import com.calnelor.monitoring.service.application.serivce.JanusService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class GetTerritoryReceiveHandler {

    private final JanusService janusService;

    @XxlJob("getTerritoryReceiveHandler")
    public ReturnT<String> execute(String args) {
        log.info("execute getTerritoryReceiveHandler {}", args);
        janusService.pullTerritoryReceipt();
        // Success is reported whatever the pull did; only an exception thrown by the pull escapes
        // instead.
        return ReturnT.SUCCESS;
    }

}
