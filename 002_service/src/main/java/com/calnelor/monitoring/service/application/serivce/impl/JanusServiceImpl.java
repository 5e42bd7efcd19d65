/*
 * Stores integration callback receipts as mapping rows and pulls territory receipts for mappings
 * that have none yet. pubCallback converts a callback into a mapping entity and inserts it unless
 * a row with the same sqsId and msgId already exists. It then copies tenant data from a trace
 * relation onto the mapping when the mapping has no tenant yet. pullTerritoryReceipt loads the
 * unreceipted mappings and queries the aided service once per mapping, collecting converted status
 * rows and flagged mappings. It then batch-updates those mappings, deletes their old status rows
 * and inserts the new ones.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Lists;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.monitoring.service.api.model.CallbackMapping;
import com.calnelor.monitoring.service.application.serivce.JanusService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.JanusProperties;
import com.calnelor.monitoring.service.infrastructure.port.AidedService;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusMappingDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.JanusTerritoryReceiveStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusMappingEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.JanusTerritoryReceiveStatusEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;

import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

@Service
public class JanusServiceImpl implements JanusService {

    private static final Logger log = LoggerFactory.getLogger(JanusServiceImpl.class);

    private final JanusProperties janusProperties;

    private final AidedService aidedService;

    private final JanusMappingDao janusMappingDao;

    private final JanusTerritoryReceiveStatusDao janusTerritoryReceiveStatusDao;

    private final TraceRelationDao traceRelationDao;

    private final DataTranslator dataTranslator;

    @Override
    public void pubCallback(CallbackMapping callback) {

        // The converted entity is only a candidate; when a matching row already exists, the stored
        // row is used instead and this data is not written.
        var param = dataTranslator.convert(callback);

        var janusMapping = insertJanusMappingIfAbsent(param);

        // Later steps update the mapping by id, so a missing row or missing generated id stops the
        // callback with an exception.
        if (isNull(janusMapping) || isNull(janusMapping.getId())) {
            throw new RuntimeException("insertJanusMappingIfAbsent fail sqsId=" + callback.getSqsId());
        }
        int rows = 0;

        // The tenant is filled only when the relation carries a tenant and the mapping has none,
        // so an existing tenant is never overwritten; otherwise rows stays 0.
        var traceRelation = traceRelationDao.findOneByKeyWord(janusMapping.getMsgId(), IndexDataType.SQS_ID);
        if (nonNull(traceRelation) && nonNull(traceRelation.getTenantId()) && isNull(janusMapping.getTenantId())) {
            dataTranslator.convert(traceRelation, janusMapping);
            rows = janusMappingDao.updateById(janusMapping);
        }

        // rows is 1 or more only when tenant data was copied and the update touched a row, so a
        // logged 0 means no tenant sync.
        log.info("接收集成回执 sqsId[{}] 同步租户信息[{}]", callback.getSqsId(), rows);

    }

    @Override
    public void pullTerritoryReceipt() {

        var janusMappings = janusMappingDao.findWhenTerritoryUnReceipt();

        if (CollectionUtils.isEmpty(janusMappings)) {
            log.warn("not found any territory receipt data");
            return;
        }
        var janusTerritoryReceiveStatuses = Lists.<JanusTerritoryReceiveStatusEntity>newArrayList();
        var updateMappings = Lists.<JanusMappingEntity>newArrayList();

        for (var janusMapping : janusMappings) {

            // A fresh serial number is made for each request and appears in the error log, so a
            // failed call can be matched to its request.
            var serialNo = IdUtil.fastSimpleUUID();
            try {
                var response = aidedService
                    .receiptRecord(serialNo, janusProperties.getAction(), janusProperties.getGateWayAuthentication(),
                        janusMapping.getMsgId());
                // Only code "1" with a non-empty result counts as a receipt; any other response
                // leaves the mapping out of updateMappings.
                if ("1".equals(response.getCode()) && CollectionUtils.isNotEmpty(response.getResult())) {
                    var receiveStatusList = dataTranslator.convertByReceipt(response.getResult());
                    // Converted statuses carry no link to their mapping, so the mapping id and
                    // msgId are set here before they are stored.
                    receiveStatusList.forEach(r -> {
                        r.setJanusMappingId(janusMapping.getId());
                        r.setMsgId(janusMapping.getMsgId());
                    });
                    janusTerritoryReceiveStatuses.addAll(receiveStatusList);
                    janusMapping.setHasTerritoryReceipt(true);
                    janusMapping.setIsArrived(true);
                    updateMappings.add(janusMapping);
                }
            } catch (Exception e) {
                log.error("receiptRecord error msgId:{} serialNo:{}", janusMapping.getMsgId(), serialNo, e);
            }
        }

        // All writes are skipped when no status row was collected in this run.
        if (CollectionUtils.isNotEmpty(janusTerritoryReceiveStatuses)) {
            int updateRows = janusMappingDao.updateBatch(updateMappings);
            // Old status rows for the updated mappings are deleted before the insert, so pulling
            // again replaces their statuses instead of adding duplicates.
            var delRows = janusTerritoryReceiveStatusDao.deleteBatchByMappingIds(
                updateMappings.stream().map(JanusMappingEntity::getId).collect(Collectors.toSet()));
            var insertRows = janusTerritoryReceiveStatusDao.insertBatch(janusTerritoryReceiveStatuses);
            log.info("pullTerritoryReceipt updateRows[{}]delRows[{}]insertRows[{}]", updateRows, delRows, insertRows);
        }
    }

    /**
     * Returns the stored row when sqsId and msgId both match; otherwise inserts the given entity,
     * sets the returned id on it and returns that same object.
     */
    private JanusMappingEntity insertJanusMappingIfAbsent(JanusMappingEntity mapping) {
        var janusMapping = janusMappingDao
            .findOneBySqsIdAndMsgId(mapping.getSqsId(), mapping.getMsgId());

        if (isNull(janusMapping)) {
            var id = janusMappingDao.insert(mapping);
            mapping.setId(id);
            return mapping;
        }
        return janusMapping;
    }

    /**
     * All collaborators arrive through this constructor, which Spring uses to build the service
     * bean.
     */
    public JanusServiceImpl(
        final JanusProperties janusProperties,
        final AidedService aidedService,
        final JanusMappingDao janusMappingDao,
        final JanusTerritoryReceiveStatusDao janusTerritoryReceiveStatusDao,
        final TraceRelationDao traceRelationDao,
        final DataTranslator dataTranslator) {
        this.janusProperties = janusProperties;
        this.aidedService = aidedService;
        this.janusMappingDao = janusMappingDao;
        this.janusTerritoryReceiveStatusDao = janusTerritoryReceiveStatusDao;
        this.traceRelationDao = traceRelationDao;
        this.dataTranslator = dataTranslator;
    }
}
