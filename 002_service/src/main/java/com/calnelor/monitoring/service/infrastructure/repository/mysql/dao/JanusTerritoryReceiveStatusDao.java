/*
 * Deletes the territory receive-status rows that belong to a set of Janus mapping relation ids. It
 * uses the inherited store adapter in two steps: it first loads the matching rows with a condition
 * query, then deletes them by their own primary ids.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.dao;

import com.calnelor.monitoring.service.infrastructure.repository.mysql.AbstractMySqlStoreAdapter;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusTerritoryReceiveStatusEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper.JanusTerritoryReceiveStatusMapper;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

/**
 * @className: JanusTerritoryReceiveStatusDao
 * @description: 发票各个领域的数据获取情况
 */
@Repository
public class JanusTerritoryReceiveStatusDao extends AbstractMySqlStoreAdapter<JanusTerritoryReceiveStatusEntity> {

    public JanusTerritoryReceiveStatusDao(JanusTerritoryReceiveStatusMapper mapper) {
        super(mapper);
    }

    /**
     * Returns what deleteBatch reports for the matched ids, or 0 without calling it when no row
     * carries any of the given mapping ids. A null collection fails on toArray before any query
     * runs.
     */
    public int deleteBatchByMappingIds(Collection<Long> janusMappingIds) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.JanusTerritoryReceiveStatus.JANUS_TERRITORY_RECEIVE_STATUS_AND_JANUS_MAPPING_RELATION_ID.code(),
                        ConditionOp.in, janusMappingIds.toArray());
        List<JanusTerritoryReceiveStatusEntity> janusTerritoryReceiveStatuses = findByCondition(builder.build());
        if (CollectionUtils.isNotEmpty(janusTerritoryReceiveStatuses)) {
            List<Long> ids = janusTerritoryReceiveStatuses.stream().map(JanusTerritoryReceiveStatusEntity::getId)
                    .collect(Collectors.toList());
            return super.deleteBatch(ids);
        }
        return 0;
    }

}
