package com.calnelor.monitoring.service.infrastructure.repository.mysql;

import com.github.yulichang.base.MPJBaseMapper;

import java.util.Collection;

/**
 * 扩展方法接口
 *
 * 使用时继承该通用接口实现批量操作方法
 */
public interface BaseExtMapper<T> extends MPJBaseMapper<T> {

    /**
     * 批量插入
     *
     * @param entities
     * @return java.lang.Integer
     */
    Integer insertBatchSomeColumn(Collection<T> entities);

}
