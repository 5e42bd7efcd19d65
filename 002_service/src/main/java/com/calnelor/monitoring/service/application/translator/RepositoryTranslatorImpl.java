/*
 * Copies values into persistence entities so that a record can be updated field by field without
 * losing what it already holds. Each method copies a field only when the source value is not null,
 * so a null in the source leaves the target's existing value in place rather than clearing it.
 * Three overloads copy between entity or model objects of matching field names; convertModify maps
 * a MonitorEvent onto a TraceStatusEntity, converting time and tenant types on the way. A null
 * source makes a method return with the target untouched, and the target is modified in place,
 * with nothing returned.
 */
package com.calnelor.monitoring.service.application.translator;

import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.monitoring.service.api.model.MonitorEvent;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceRelationEntity;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;

import java.time.ZoneOffset;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so callers get it injected through the RepositoryTranslator
 * interface.
 */
@Component
public class RepositoryTranslatorImpl implements RepositoryTranslator {

  /**
   * Applies only the seven document-identifying fields (pid, invoice number and code, serial
   * number, image id, batch number, business order) to a status entity. Fields such as chain,
   * times or status are never touched here. The update must be non-null whenever at least one of
   * these fields in the source is set, since the setter is called on it directly.
   */
  @Override
  public void convert(final IndexDataExpand indexDataExpand, final TraceStatusEntity update) {
    // A null source means there is nothing to merge, so the existing entity is kept as is.
    if(indexDataExpand == null){
      return;
    }
    if ( indexDataExpand.getPid() != null ) {
      update.setPid( indexDataExpand.getPid() );
    }
    if ( indexDataExpand.getInvoiceNo() != null ) {
      update.setInvoiceNo( indexDataExpand.getInvoiceNo() );
    }
    if ( indexDataExpand.getInvoiceCode() != null ) {
      update.setInvoiceCode( indexDataExpand.getInvoiceCode() );
    }
    if ( indexDataExpand.getSerialNo() != null ) {
      update.setSerialNo( indexDataExpand.getSerialNo() );
    }
    if ( indexDataExpand.getImageId() != null ) {
      update.setImageId( indexDataExpand.getImageId() );
    }
    if ( indexDataExpand.getBatchNo() != null ) {
      update.setBatchNo( indexDataExpand.getBatchNo() );
    }
    if ( indexDataExpand.getBizOrder() != null ) {
      update.setBizOrder( indexDataExpand.getBizOrder() );
    }
  }

  /**
   * Merges one relation row into another, covering trace ids, tenant, audit, flag, type, monitor
   * point, business time and chain id. With a source whose keywords are null and tenantId is 7,
   * the target keeps its keywords and gets tenantId 7.
   */
  @Override
  public void convert(final TraceRelationEntity relation, final TraceRelationEntity update) {
    if(relation == null){
      return;
    }
    if ( relation.getKeywords() != null ) {
      update.setKeywords( relation.getKeywords() );
    }
    if ( relation.getMyTraceId() != null ) {
      update.setMyTraceId( relation.getMyTraceId() );
    }
    if ( relation.getOtlpTraceId() != null ) {
      update.setOtlpTraceId( relation.getOtlpTraceId() );
    }
    if ( relation.getTenantId() != null ) {
      update.setTenantId( relation.getTenantId() );
    }
    if ( relation.getTenantCode() != null ) {
      update.setTenantCode( relation.getTenantCode() );
    }
    // Creation time and creator fields are copied like any other field, so a source carrying them
    // overwrites the target's original values.
    if ( relation.getCreateTime() != null ) {
      update.setCreateTime( relation.getCreateTime() );
    }
    if ( relation.getUpdateTime() != null ) {
      update.setUpdateTime( relation.getUpdateTime() );
    }
    if ( relation.getCreateUserId() != null ) {
      update.setCreateUserId( relation.getCreateUserId() );
    }
    if ( relation.getUpdateUserId() != null ) {
      update.setUpdateUserId( relation.getUpdateUserId() );
    }
    if ( relation.getCreateUserName() != null ) {
      update.setCreateUserName( relation.getCreateUserName() );
    }
    if ( relation.getUpdateUserName() != null ) {
      update.setUpdateUserName( relation.getUpdateUserName() );
    }
    if ( relation.getDeleteFlag() != null ) {
      update.setDeleteFlag( relation.getDeleteFlag() );
    }
    if ( relation.getIndexDataType() != null ) {
      update.setIndexDataType( relation.getIndexDataType() );
    }
    if ( relation.getMonitorPointId() != null ) {
      update.setMonitorPointId( relation.getMonitorPointId() );
    }
    if ( relation.getBusinessTime() != null ) {
      update.setBusinessTime( relation.getBusinessTime() );
    }
    if ( relation.getChainId() != null ) {
      update.setChainId( relation.getChainId() );
    }
  }

  /**
   * Merges a full status entity into another, covering chain details, timing, tenant, audit
   * fields, status, channel, the document-identifying fields and the status message. It is a
   * superset of the IndexDataExpand overload.
   */
  @Override
  public void convert(final TraceStatusEntity traceStatus, final TraceStatusEntity update) {
    if(traceStatus == null){
      return;
    }
    if ( traceStatus.getKeywords() != null ) {
      update.setKeywords( traceStatus.getKeywords() );
    }
    if ( traceStatus.getChain() != null ) {
      update.setChain( traceStatus.getChain() );
    }
    if ( traceStatus.getChainId() != null ) {
      update.setChainId( traceStatus.getChainId() );
    }
    if ( traceStatus.getTraceInterval() != null ) {
      update.setTraceInterval( traceStatus.getTraceInterval() );
    }
    if ( traceStatus.getStartTime() != null ) {
      update.setStartTime( traceStatus.getStartTime() );
    }
    if ( traceStatus.getEndTime() != null ) {
      update.setEndTime( traceStatus.getEndTime() );
    }
    if ( traceStatus.getTenantId() != null ) {
      update.setTenantId( traceStatus.getTenantId() );
    }
    if ( traceStatus.getTenantCode() != null ) {
      update.setTenantCode( traceStatus.getTenantCode() );
    }
    if ( traceStatus.getCreateTime() != null ) {
      update.setCreateTime( traceStatus.getCreateTime() );
    }
    if ( traceStatus.getUpdateTime() != null ) {
      update.setUpdateTime( traceStatus.getUpdateTime() );
    }
    if ( traceStatus.getCreateUserId() != null ) {
      update.setCreateUserId( traceStatus.getCreateUserId() );
    }
    if ( traceStatus.getUpdateUserId() != null ) {
      update.setUpdateUserId( traceStatus.getUpdateUserId() );
    }
    if ( traceStatus.getCreateUserName() != null ) {
      update.setCreateUserName( traceStatus.getCreateUserName() );
    }
    if ( traceStatus.getUpdateUserName() != null ) {
      update.setUpdateUserName( traceStatus.getUpdateUserName() );
    }
    if ( traceStatus.getDeleteFlag() != null ) {
      update.setDeleteFlag( traceStatus.getDeleteFlag() );
    }
    if ( traceStatus.getChainStatus() != null ) {
      update.setChainStatus( traceStatus.getChainStatus() );
    }
    if ( traceStatus.getDuration() != null ) {
      update.setDuration( traceStatus.getDuration() );
    }
    if ( traceStatus.getIndexDataType() != null ) {
      update.setIndexDataType( traceStatus.getIndexDataType() );
    }
    if ( traceStatus.getChannel() != null ) {
      update.setChannel( traceStatus.getChannel() );
    }
    if ( traceStatus.getBizOrderType() != null ) {
      update.setBizOrderType( traceStatus.getBizOrderType() );
    }
    if ( traceStatus.getPid() != null ) {
      update.setPid( traceStatus.getPid() );
    }
    if ( traceStatus.getInvoiceNo() != null ) {
      update.setInvoiceNo( traceStatus.getInvoiceNo() );
    }
    if ( traceStatus.getInvoiceCode() != null ) {
      update.setInvoiceCode( traceStatus.getInvoiceCode() );
    }
    if ( traceStatus.getSerialNo() != null ) {
      update.setSerialNo( traceStatus.getSerialNo() );
    }
    if ( traceStatus.getImageId() != null ) {
      update.setImageId( traceStatus.getImageId() );
    }
    if ( traceStatus.getBatchNo() != null ) {
      update.setBatchNo( traceStatus.getBatchNo() );
    }
    if ( traceStatus.getChainCode() != null ) {
      update.setChainCode( traceStatus.getChainCode() );
    }
    if ( traceStatus.getBizOrder() != null ) {
      update.setBizOrder( traceStatus.getBizOrder() );
    }
    if ( traceStatus.getStatusMessage() != null ) {
      update.setStatusMessage( traceStatus.getStatusMessage() );
    }
  }

  /**
   * Fills a status entity from a monitoring event: the event's business time becomes the trace end
   * time, and tenant, interval, audit, delete flag and status message are copied when present.
   */
  @Override
  public void convertModify(final IndexDataExpand indexDataExpand, final MonitorEvent monitorEvent, final TraceStatusEntity traceStatus) {
    if(indexDataExpand == null && monitorEvent == null){
      return;
    }
    if ( monitorEvent != null ) {
      if ( monitorEvent.getBusinessTime() != null ) {
        // The business time of the event is stored as the end time, so each later event moves the
        // end of the trace forward to that event's time.
        traceStatus.setEndTime( TranslatorUtils.asDate( monitorEvent.getBusinessTime() ) );
      }
      if ( monitorEvent.getTenantId() != null) {
        // The event carries the tenant id in a type other than the entity's Long, so it is
        // converted through TranslatorUtils.
        traceStatus.setTenantId( TranslatorUtils.asLong( monitorEvent.getTenantId()));
      }
      if ( monitorEvent.getInterval() != null ) {
        traceStatus.setTraceInterval( monitorEvent.getInterval() );
      }
      if ( monitorEvent.getTenantCode() != null ) {
        traceStatus.setTenantCode( monitorEvent.getTenantCode() );
      }
      if ( monitorEvent.getUpdateTime() != null ) {
        // The update time is a local date-time with no zone, and it is read as UTC. A value of
        // 10:00 becomes the instant 10:00Z, whatever the server's default zone is.
        traceStatus.setUpdateTime( Date.from( monitorEvent.getUpdateTime().toInstant( ZoneOffset.UTC ) ) );
      }
      if ( monitorEvent.getCreateUserId() != null ) {
        traceStatus.setCreateUserId( monitorEvent.getCreateUserId() );
      }
      if ( monitorEvent.getUpdateUserId() != null ) {
        traceStatus.setUpdateUserId( monitorEvent.getUpdateUserId() );
      }
      if ( monitorEvent.getCreateUserName() != null ) {
        traceStatus.setCreateUserName( monitorEvent.getCreateUserName() );
      }
      if ( monitorEvent.getUpdateUserName() != null ) {
        traceStatus.setUpdateUserName( monitorEvent.getUpdateUserName() );
      }
      if ( monitorEvent.getDeleteFlag() != null ) {
        traceStatus.setDeleteFlag( monitorEvent.getDeleteFlag() );
      }
      if ( monitorEvent.getStatusMessage() != null ) {
        traceStatus.setStatusMessage( monitorEvent.getStatusMessage() );
      }
    }
  }
}
