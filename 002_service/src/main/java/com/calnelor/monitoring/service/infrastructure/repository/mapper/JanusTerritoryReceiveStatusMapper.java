/*
 * Data store access for receive status records; its one method deletes the records tied to a set
 * of mapping relation ids. It first finds the matching records with an in condition on the
 * relation id field. It then deletes them by their own ids in one batch. When nothing matches, it
 * returns 0 without calling delete.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mapper;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.JanusTerritoryReceiveStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class JanusTerritoryReceiveStatusMapper extends AbstractDataStoreAdapter<JanusTerritoryReceiveStatus> {

    public int deleteBatchByMappingIds(Collection<Long> janusMappingIds) {
        RequestBuilder builder = new RequestBuilder();
        builder.field(EntityMeta.JanusTerritoryReceiveStatus.JANUS_TERRITORY_RECEIVE_STATUS_AND_JANUS_MAPPING_RELATION_ID.code(),
                ConditionOp.in, janusMappingIds.toArray());
        List<JanusTerritoryReceiveStatus> janusTerritoryReceiveStatuses = findByCondition(builder.build());
        if(CollectionUtils.isNotEmpty(janusTerritoryReceiveStatuses)) {
            List<Long> ids = janusTerritoryReceiveStatuses.stream().map(JanusTerritoryReceiveStatus::getId).collect(Collectors.toList());
            // The ids are the records' own ids, not the mapping ids passed in. The returned count
            // is the result of deleteBatch.
            return deleteBatch(ids);
        }
        return 0;
    }

}
