/*
 * Links monitor events to an internal trace id (myTraceId) by storing one relation row per keyword
 * taken from the event's index data, and merges trace ids that turn out to share keywords.
 * createTraceRelationIfAbsent is the main path. It picks a candidate id from the event's OTLP
 * trace id, from an existing keyword match, or from a fresh UUID. It then inserts rows for unseen
 * keywords and rewrites every colliding id to one target id, in the relation table and, when a
 * status row exists, in the status table. CommonProperties decides which keywords count and which
 * get separate rows, through its general trace keys and multi keys.
 */
package com.calnelor.monitoring.service.application.serivce.impl;

import com.google.common.collect.Sets;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.general.utils.ReflectUtil;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.api.model.TraceRelationCreator;
import com.calnelor.monitoring.service.application.serivce.TraceRelationService;
import com.calnelor.monitoring.service.application.translator.DataTranslator;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.exception.UpdateTraceStatusRelationFailException;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceRelationDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.TraceStatusDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.app.monitoringplatform.metadata.entity.Chain;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TraceRelationServiceImpl implements TraceRelationService {

    private static final Logger log = LoggerFactory.getLogger(TraceRelationServiceImpl.class);

    private final CommonProperties commonProperties;

    private final TraceStatusDao traceStatusDao;

    private final TraceRelationDao traceRelationDao;

    private final DataTranslator dataTranslator;

    /**
     * 按通用索引关键字（不含多值类型）获取已存在的TraceRelationEntity
     */
    @Override
    public TraceRelationEntity getPrepareRelation(final Chain chain, final IndexDataExpand indexDataExpand) {
        // Multi-key types are left out, so only single-valued keys can select an existing
        // relation; the order of the configured list decides which key is tried first.
        List<String> indexDataTypeList =
            commonProperties.getGeneralTraceKeys().stream().filter(p -> !commonProperties.getMultiKeys().contains(p)).collect(Collectors.toList());
        for (String key : indexDataTypeList) {
            IndexDataType dataType = IndexDataType.fromCode(key);
            // INVOICE reads getInvoice() instead of a property; every other key is read by
            // reflection from the property whose name equals the key code, as a string.
            String keyword = IndexDataType.INVOICE.equals(dataType) ? indexDataExpand.getInvoice() : GeneralUtil.asString(ReflectUtil.getProperty(indexDataExpand, key));
            if (StringUtils.isBlank(keyword)) {
                continue;
            }
            // The first non-blank keyword that already has a relation in this chain wins, and
            // later keys are not consulted; null means no key matched.
            TraceRelationEntity prepare = traceRelationDao.findOneByKeyWord(keyword, chain.getId());
            if (null != prepare) {
                return prepare;
            }
        }
        return null;
    }

    /**
     * Returns (true, match) when the chain has a single-valued index type, where match is null if
     * that type's keyword is blank or unmatched; returns (false, null) when the chain has no index
     * type or a multi-key one.
     */
    private Tuple2<Boolean, TraceRelationEntity> getByChainIndexDataType(final Chain chain, final IndexDataExpand indexDataExpand) {
        if (StringUtils.isNotBlank(chain.getIndexDataType()) && !commonProperties.getMultiKeys().contains(chain.getIndexDataType())) {
            IndexDataType dataType = IndexDataType.fromCode(chain.getIndexDataType());
            String keyword = IndexDataType.INVOICE.equals(dataType) ? indexDataExpand.getInvoice() : GeneralUtil.asString(ReflectUtil.getProperty(indexDataExpand, dataType.getCode()));
            return Tuple.of(true, StringUtils.isNotBlank(keyword) ? traceRelationDao.findOneByKeyWord(keyword, chain.getId()) : null);
        }
        return Tuple.of(false, null);
    }

    /**
     * 不存在则保存
     */
    @Override
    public Tuple2<String, Set<String>> createTraceRelationIfAbsent(final TraceRelationCreator creator) {
        Chain chain = creator.getChain();
        final MonitorEvent monitorEvent = creator.getMonitorEvent();
        final IndexDataExpand indexDataExpand = creator.getIndexDataExpand();
        boolean isInsert = false;
        String exclusionMyTraceId = null;
        // 同一个otlp的pid互斥情况判断
        if (org.apache.commons.lang3.StringUtils.isNotBlank(indexDataExpand.getPid())) {
            TraceRelationEntity exclusion = traceRelationDao.findOneByOtlpTraceId(monitorEvent.getTraceId(), creator.getChainId(), IndexDataType.PID, indexDataExpand.getPid());
            if (null != exclusion) {
                exclusionMyTraceId = IdUtil.randomUUID();
            }
        }

        // Relation already recorded for this event's OTLP trace id in the chain; when it is absent
        // and nothing is inserted below, a fallback row is written near the end.
        final TraceRelationEntity sourceTraceRelation = traceRelationDao.findOneByOtlpTraceId(monitorEvent.getTraceId(), creator.getChainId());
        final String myTraceId;

        if (null == exclusionMyTraceId) {
            // Without an exclusion id, the candidate comes first from the OTLP trace relation,
            // then from a keyword match via getPrepareRelation, and otherwise is a new UUID.
            TraceRelationEntity traceRelation = Optional.ofNullable(sourceTraceRelation).orElse(this.getPrepareRelation(chain, indexDataExpand));
            myTraceId = Optional.ofNullable(traceRelation).map(TraceRelationEntity::getMyTraceId).orElse(IdUtil.randomUUID());
        } else {
            myTraceId = exclusionMyTraceId;
            log.info("主动产生pid的互斥MyTraceId={}", exclusionMyTraceId);
        }

        // Collects ids of the separate multi-key relations created below; they are returned to the
        // caller and never added to the merge set.
        Set<String> copyTrace = Sets.newHashSet();  // 副本trace
        // 需要合并的TraceId
        final Set<String> needMergeTraceIds = Sets.newHashSet(myTraceId);
        List<String> generalKeys = commonProperties.getGeneralTraceKeys();

        // 每个索引类型单独一条link_key
        if (commonProperties.getMultiKeys().contains(chain.getIndexDataType())) {
            generalKeys = generalKeys.stream().filter(p-> !p.equals(chain.getIndexDataType())).collect(Collectors.toList());
            IndexDataType dataType = IndexDataType.fromCode(chain.getIndexDataType());
            String kwd = IndexDataType.INVOICE.equals(dataType) ? indexDataExpand.getInvoice() : GeneralUtil.asString(ReflectUtil.getProperty(indexDataExpand, dataType.getCode()));
            if (StringUtils.isNotBlank(kwd)) {
                TraceRelationEntity relation = traceRelationDao.findOneByKeyWord(kwd, creator.getChainId(), dataType);
                if (null == relation) {
                    creator.setMyTraceId(IdUtil.randomUUID());
                    creator.setIndexDataType(dataType);
                    creator.setKeyword(kwd);
                    insertTraceRelation(creator, monitorEvent);
                    isInsert = true;
                    copyTrace.add(creator.getMyTraceId());
                }
            }
        }
        // Restores the candidate id, which the multi-key branch may have overwritten with its
        // random id; without this, general keyword rows would be inserted under the wrong trace.
        creator.setMyTraceId(myTraceId);
        for (String key : generalKeys) {
            IndexDataType dataType = IndexDataType.fromCode(key);
            String kwd = IndexDataType.INVOICE.equals(dataType) ? indexDataExpand.getInvoice() : GeneralUtil.asString(ReflectUtil.getProperty(indexDataExpand, key));
            if (StringUtils.isBlank(kwd)) {
                continue;
            }
            creator.setIndexDataType(dataType);
            // The lookup uses only keyword and chain, so a keyword already tied to another trace
            // yields that trace's id for merging instead of a second row.
            TraceRelationEntity relation = traceRelationDao.findOneByKeyWord(kwd, creator.getChainId());
            if (null == relation) {
                // 创建新的trace数据
                creator.setKeyword(kwd);
                relation = insertTraceRelation(creator, monitorEvent);
                isInsert = true;
            }
            // 只合并系统内生TraceId
            needMergeTraceIds.add(relation.getMyTraceId());
        }

        // Writes a row when the event inserted nothing and has no OTLP relation yet; the creator
        // then holds the candidate id and the index type of the last non-blank key.
        if (!isInsert && null == sourceTraceRelation) {
            this.insertTraceRelation(creator, monitorEvent);
        }
        final String targetMyTraceId;
        if (needMergeTraceIds.size() > 1) {
            // Example: with {A, B} and a status row for B, the target is B; with no status row,
            // the target is the first element of the hash set's array, an order not tied to
            // insertion.
            String[] elements = needMergeTraceIds.toArray(new String[needMergeTraceIds.size()]);
            // 追加traceStatus信息
            final TraceStatusEntity existTraceStatus = traceStatusDao.findOneByTraceIds(needMergeTraceIds);
            final boolean extendStatusFlag = existTraceStatus != null;
            // 以带有status的为targetTreaceId
            targetMyTraceId = extendStatusFlag ? existTraceStatus.getMyTraceid() : elements[0];
            try {
                // Moves every relation in this chain whose id is in the set to the target, and the
                // found status row too, so relations and status end under one id.
                int relationRows = traceRelationDao.updateMyTraceIds(targetMyTraceId, needMergeTraceIds, chain.getId());
                int statusRows = 0;
                if (null != existTraceStatus) {
                    TraceStatusEntity updateStatus = new TraceStatusEntity();
                    updateStatus.setMyTraceid(targetMyTraceId);
                    statusRows = traceStatusDao.updateSelectiveByMyTraceIds(updateStatus, needMergeTraceIds);
                }
                log.info("链路合并 targetMyTraceId[{}] needMergeTraceIds[{}] relationRows[{}] statusRows[{}] extendStatusFlag[{}]",
                        targetMyTraceId,  needMergeTraceIds, relationRows, statusRows, extendStatusFlag);
            } catch (Exception e) {
                log.error("链路合并 异常 targetMyTraceId[{}] needMergeTraceIds[{}] extendStatusFlag[{}]", targetMyTraceId, needMergeTraceIds, extendStatusFlag);
                // A failure in either update is logged and rethrown as
                // UpdateTraceStatusRelationFailException carrying only the original message.
                throw new UpdateTraceStatusRelationFailException(e.getMessage());
            }
        } else {
            targetMyTraceId = myTraceId;
        }

        // The first element is the id the caller should use for the event; the second is the
        // possibly empty set of multi-key ids.
        return Tuple.of(targetMyTraceId, copyTrace);
    }

    /**
     * 保存
     */
    private TraceRelationEntity insertTraceRelation(final TraceRelationCreator creator,
                                                    final MonitorEvent monitorEvent) {
        // Built from the creator's current id, index type and keyword plus the event, so callers
        // must set those fields before calling.
        final TraceRelationEntity traceRelation = new TraceRelationEntity();
        this.dataTranslator.convert(creator, monitorEvent, traceRelation);
        Optional.ofNullable(creator.getMpId()).ifPresent(traceRelation::setMonitorPointId);
        // The generated id is copied back, and callers read myTraceId from the returned entity.
        long traceRelationId = traceRelationDao.insert(traceRelation);
        traceRelation.setId(traceRelationId);
        return traceRelation;
    }

    public TraceRelationServiceImpl(final CommonProperties commonProperties,
                                    final TraceStatusDao traceStatusDao,
                                    final TraceRelationDao traceRelationDao,
                                    final DataTranslator dataTranslator) {
        this.commonProperties = commonProperties;
        this.traceStatusDao = traceStatusDao;
        this.traceRelationDao = traceRelationDao;
        this.dataTranslator = dataTranslator;
    }
}
