package com.calnelor.monitoring.service.application.serivce;

import com.calnelor.monitoring.service.api.model.WarnRuleBatchDeleteRequest;
import com.calnelor.monitoring.service.api.model.WarnRuleRequest;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.xxl.job.core.biz.model.ReturnT;

/**
 * <p>
 * 预警规则 服务类
 * </p>
 *
 */
public interface WarnRuleService  {
    /**
     * 新增预警规则
     */
    void insertWarnRule(WarnRuleRequest request);

    /**
     * 修改预警规则
     */
    void updateWarnRule(WarnRuleRequest request);

    /**
     * 规则启用/禁用
     */
    void enabledWarnRule(WarnRuleRequest request);

    /**
     * 批量删除
     */
    void deleteWarnRule(WarnRuleBatchDeleteRequest request);

    /**
     * 物理删除
     */
    void deleteWarnRule(WarnRuleEntity warnRuleEntity);

    /**
     * 执行预警规则
     */
    ReturnT<String> execute(Long id);
}
