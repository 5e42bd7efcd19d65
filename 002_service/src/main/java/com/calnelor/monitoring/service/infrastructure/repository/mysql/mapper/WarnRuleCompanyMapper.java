/*
 * MyBatis mapper for WarnRuleCompanyEntity. It declares no methods of its own, so every operation
 * comes from BaseExtMapper, typed to this entity.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql.mapper;

import com.calnelor.monitoring.service.infrastructure.repository.mysql.BaseExtMapper;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleCompanyEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis builds the proxy from this marker, so the empty body needs no implementing class.
 */
@Mapper
public interface WarnRuleCompanyMapper extends BaseExtMapper<WarnRuleCompanyEntity> {

}
