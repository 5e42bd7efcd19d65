/*
 * Scheduled job entry that takes a warn rule id as its text parameter and passes it to the rule
 * service, whose result is returned as the job result.
 */
package com.calnelor.monitoring.service.application.handler.schedule;

import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.application.serivce.WarnRuleService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 *
 * 定时生产异常业务通知
 */
@Service
@AllArgsConstructor
@Slf4j
public class MakeOutWarnHandler {

    private final WarnRuleService warnRuleService;

    @XxlJob("makeOutWarnHandler")
    public ReturnT<String> execute(String args) {
        log.info("execute makeOutWarnHandler {}", args);
        if(StringUtils.isBlank(args)){
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数不能为空");
        }
        // Text that does not convert to a Long yields null here and is rejected before the service
        // is called.
        Long ruleId = GeneralUtil.asLong(args);
        if(null == ruleId){
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数:" + args + "无效");
        }
        return warnRuleService.execute(ruleId);
    }

}
