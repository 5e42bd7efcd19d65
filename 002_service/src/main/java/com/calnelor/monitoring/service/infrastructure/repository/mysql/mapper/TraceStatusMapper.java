/*
 * MyBatis mapper for TraceStatusEntity. It declares no methods of its own, so every operation
 * comes from BaseExtMapper, typed to this entity.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper;

import com.calnelor.monitoring.service.infrastructure.repository.mysql.BaseExtMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.TraceStatusEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TraceStatusMapper extends BaseExtMapper<TraceStatusEntity> {

}
