/*
 * MyBatis mapper for WarnRuleEntity. It declares no methods of its own, so every operation comes
 * from BaseExtMapper, typed to this entity.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper;

import com.calnelor.monitoring.service.infrastructure.repository.mysql.BaseExtMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * Methods added here must match a MyBatis statement, since MyBatis builds the implementation.
 */
@Mapper
public interface WarnRuleMapper extends BaseExtMapper<WarnRuleEntity> {

}
