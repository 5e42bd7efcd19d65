/*
 * Queries warning rules, either with plain condition requests through the inherited adapter or,
 * for paged listings, with a MyBatis-Plus join that adds the company tax name and tax number from
 * the rule-company table. The join path builds an MPJLambdaWrapper and copies the request's
 * conditions into it with ConditionUtils. It then adds the email filter and runs the query on
 * baseExtMapper with the request's page number and size.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.google.common.base.Splitter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.ConditionUtils;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleCompanyEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.WarnRuleMapper;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class WarnRuleDao extends AbstractMySqlStoreAdapter<WarnRuleEntity> {

    public WarnRuleDao(WarnRuleMapper mapper) {
        super(mapper);
    }

    /**
     * Applies the warn type and the rule id set together and returns the first match, or null when
     * none match.
     */
    public WarnRuleEntity findOneByWarnType(Integer warnType, Collection<Long> ruleIds) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.WarnRule.WARN_TYPE.code(), ConditionOp.eq, warnType)
                .field(EntityMeta.WarnRule.ID.code(), ConditionOp.in, ruleIds);
        List<WarnRuleEntity> entities = findByCondition(requestBuilder.build());
        return CollectionUtils.isEmpty(entities) ? null : entities.get(0);
    }

    public List<WarnRuleEntity> findByIds(Collection<Long> ids) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.WarnRule.ID.code(), ConditionOp.in, ids.toArray());
        return findByCondition(requestBuilder.build());
    }

    /**
     * Each returned map is one joined row: all rule columns plus taxName and taxNo of a linked
     * company whose tax number is in taxNos. A rule linked to two of the listed companies
     * therefore appears twice, and taxNos must not be null.
     */
    public IPage<Map<String, Object>> findJoinPageByCondition(ConditionQueryRequest request, Collection<String> taxNos) {
        MPJLambdaWrapper<WarnRuleEntity> wrapper = new MPJLambdaWrapper<WarnRuleEntity>()
                .selectAll(WarnRuleEntity.class)
                .select(
                        WarnRuleCompanyEntity::getTaxName,
                        WarnRuleCompanyEntity::getTaxNo)
                .leftJoin(WarnRuleCompanyEntity.class, WarnRuleCompanyEntity::getWarnRuleId, WarnRuleEntity::getId)
                .in(WarnRuleCompanyEntity::getTaxNo, taxNos.toArray());

        // The receiveEmails value is read out of the request so it can be matched below one
        // address at a time.
        String receiveEmails = CommonUtils.getCondFieldValue("receiveEmails", request, true);

        ConditionUtils.asMPJLambdaWrapper(wrapper, request);
        if (StringUtils.isNotBlank(receiveEmails)) {
            // match rules whose receivers contain any of the comma-separated addresses
            wrapper.and(wrp -> {
                for (String email : Splitter.on(",").splitToList(receiveEmails)) {
                    wrp.or(w -> w.like("receive_emails", email));
                }
            });
        }

        // The page number and size come straight from the request, so the join results are paged
        // by the same values the caller asked for.
        return baseExtMapper.selectJoinMapsPage(new Page<>(request.getPageNo(), request.getPageSize()), wrapper);
    }
}
