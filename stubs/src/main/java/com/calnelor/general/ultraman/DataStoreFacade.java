// Stand-in for the maker's DataStoreFacade: the entity store operations of one entity class.
package com.calnelor.general.ultraman;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

public interface DataStoreFacade<T> {

    Long countAll();

    Long count(ConditionQueryRequest request);

    Long count(ExpQuery expQuery);

    /** @return the new row's id */
    Long insert(Map<String, Object> map);

    /** @return the new row's id */
    Long insert(T t);

    /** Inserts the entity with the map's values laid over it; @return the new row's id */
    Long insert(T t, Map<String, Object> map);

    Integer insertBatch(List<T> t);

    Integer insertBatchMap(List<Map<String, Object>> list);

    Integer deleteById(Long id);

    Integer deleteBatch(List<Long> ids);

    Integer deleteOneByKeys(Tuple2<String, Object>... tuples);

    Integer deleteByCondition(ConditionQueryRequest request);

    Integer deleteByCondition(ExpQuery expQuery);

    Integer deleteBatchByCondition(ConditionQueryRequest request);

    Integer deleteBatchByCondition(ExpQuery expQuery);

    /** Deletes at most limit rows created more than days ago; @return (rows found, rows deleted) */
    Tuple2<Long, Integer> deleteExpireByDays(int days, int limit, QueryWrapper<T> query);

    Integer updateById(T t);

    Integer updateById(Map<String, Object> map, Long id);

    Integer updateBatch(List<T> list);

    Integer updateBatchMap(List<Map<String, Object>> list);

    Integer updateByKeys(Map<String, Object> fields, Tuple2<String, Object>... tuples);

    List<T> findAllWithoutPageAndSort(ConditionQueryRequest request);

    List<T> findAllWithoutPageAndSort(ExpQuery expQuery);

    List<Map<String, Object>> findAllMapWithoutPageAndSort(ConditionQueryRequest request);

    List<Map<String, Object>> findAllMapWithoutPageAndSort(ExpQuery expQuery);

    List<T> findByCondition(ConditionQueryRequest request);

    List<T> findByCondition(ExpQuery expQuery);

    List<Map<String, Object>> findByConditionMap(ConditionQueryRequest request);

    List<Map<String, Object>> findByConditionMap(ExpQuery expQuery);

    DataCollection<Map<String, Object>> findCollectionMapByIds(IEntityClass clz, List<Long> ids);

    DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass clz, ConditionQueryRequest builder);

    DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass clz, ExpRel rel);

    T findOneById(Long id);

    Map<String, Object> findOneMapById(Long id);

    T findOneByKeys(Tuple2<String, Object>... tuples);

    Map<String, Object> findOneMapByKeys(Tuple2<String, Object>... tuples);
}
