/*
 * Finds the links between warning rules and companies, filtering by rule id or by tax number
 * through condition requests that run on the inherited adapter's findByCondition. A single rule id
 * uses an equality filter and a collection of ids uses an in filter. The finders return the whole
 * matching list, except findOneByRuleId, which keeps only the first row.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleCompanyEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.WarnRuleCompanyMapper;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class WarnRuleCompanyDao extends AbstractMySqlStoreAdapter<WarnRuleCompanyEntity> {

    public WarnRuleCompanyDao(WarnRuleCompanyMapper mapper) {
        super(mapper);
    }

    /**
     * A rule can link to several companies. This returns only the first linked row, or null when
     * the result is null or empty; findByRuleId returns the full list for the same filter.
     */
    public WarnRuleCompanyEntity findOneByRuleId(Long ruleId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.WarnRuleCompany.WARN_RULE_ID.code(), ConditionOp.eq, ruleId);
        List<WarnRuleCompanyEntity> entities = findByCondition(requestBuilder.build());
        return CollectionUtils.isEmpty(entities) ? null : entities.get(0);
    }

    /**
     * ruleIds must not be null because toArray is called on it, and each id becomes one value of
     * the in filter.
     */
    public List<WarnRuleCompanyEntity> findByRuleIds(Collection<Long> ruleIds) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.WarnRuleCompany.WARN_RULE_ID.code(), ConditionOp.in, ruleIds.toArray());
        return findByCondition(requestBuilder.build());
    }

    public List<WarnRuleCompanyEntity> findByRuleId(Long ruleId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.WarnRuleCompany.WARN_RULE_ID.code(), ConditionOp.eq, ruleId);
        return findByCondition(requestBuilder.build());
    }

    /**
     * Returns every link whose tax number equals taxNo exactly, which is the set of rules tied to
     * that company.
     */
    public List<WarnRuleCompanyEntity> findByTaxNo(String taxNo) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.WarnRuleCompany.TAX_NO.code(), ConditionOp.eq, taxNo);
        return findByCondition(requestBuilder.build());
    }
}
