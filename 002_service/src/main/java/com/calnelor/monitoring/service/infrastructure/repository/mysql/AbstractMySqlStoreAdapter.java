/*
 * Implements the DataStoreFacade contract on a MyBatis-Plus mapper. ConditionQueryRequest objects
 * become QueryWrapper instances through ConditionUtils, and field maps become entities through
 * CommonUtils. The constructor reads the entity class from the subclass's generic argument and
 * keeps it alongside the mapper; the map-based insert and update methods use both. Paged finders
 * wrap MyBatis-Plus IPage results in the SDK Page with a Summary total. Every ExpQuery overload,
 * the key-tuple methods, the condition deletes, updateBatchMap, findAllMapWithoutPageAndSort and
 * the DataCollection finders throw StoreNotImplementedException instead of querying.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calnelor.general.ultraman.DataStoreFacade;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.ReflectUtil;
import com.calnelor.monitoring.service.infrastructure.exception.StoreNotImplementedException;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.DateUtils;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMySqlStoreAdapter<T> implements DataStoreFacade<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractMySqlStoreAdapter.class);

    /**
     * Entity class resolved once in the constructor; map2Bean needs it to know which type to build
     * from a field map.
     */
    private Class<T> targetClass;

    protected BaseExtMapper<T> baseExtMapper;

    public AbstractMySqlStoreAdapter(BaseExtMapper baseExtMapper) {
        // resolve the entity class from the subclass's generic parameter
        ParameterizedType pt = (ParameterizedType) this.getClass().getGenericSuperclass();
        // Works only when the runtime class directly extends this one with a concrete type
        // argument, as in a class extending AbstractMySqlStoreAdapter<Segment>. A raw or
        // type-variable argument, or an extra subclass level, makes one of these casts throw
        // ClassCastException.
        this.targetClass = (Class<T>) pt.getActualTypeArguments()[0];
        this.baseExtMapper = baseExtMapper;
    }

    @Override
    public Long countAll() {
        // A null wrapper puts no condition on the select, so every row of the table is counted.
        return baseExtMapper.selectCount(null);
    }

    @Override
    public Long count(ConditionQueryRequest request) {
        // The same ConditionUtils conversion feeds the list finders and the page finders, so a
        // request filters identically in each.
        return baseExtMapper.selectCount(ConditionUtils.asQueryWrapper(request));
    }

    @Override
    public Long count(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Long insert(Map<String, Object> map) {
        // The id is read back from the entity's id property after the insert, so the returned key
        // is whatever value the insert left in that field, converted by GeneralUtil.asLong.
        T entity = CommonUtils.map2Bean(map, targetClass);
        baseExtMapper.insert(entity);
        return GeneralUtil.asLong(ReflectUtil.getProperty(entity, "id"));
    }

    /**
     * @param t 实体信息
     */
    @Override
    public Long insert(T t) {
        baseExtMapper.insert(t);
        return GeneralUtil.asLong(ReflectUtil.getProperty(t, "id"));
    }

    @Override
    public Long insert(T t, Map<String, Object> map) {
        // The inserted entity is the one map2Bean builds from map, t and targetClass, and the
        // returned id comes from that built entity rather than from t.
        T entity = CommonUtils.map2Bean(map, t, targetClass);
        baseExtMapper.insert(entity);
        return GeneralUtil.asLong(ReflectUtil.getProperty(entity, "id"));
    }

    @Override
    public Integer insertBatch(List<T> t) {
        // Delegates to the batch insert declared on BaseExtMapper and passes its count through
        // unchanged.
        return baseExtMapper.insertBatchSomeColumn(t);
    }

    @Override
    public Integer insertBatchMap(List<Map<String, Object>> list) {
        // Each map is converted separately with the same targetClass, keeping list order, and the
        // whole list then goes through insertBatch in one call.
        List<T> entities =
                list.stream().map(x -> CommonUtils.map2Bean(x, targetClass)).collect(Collectors.toList());

        return insertBatch(entities);
    }

    @Override
    public Integer deleteById(Long id) {
        return baseExtMapper.deleteById(id);
    }

    @Override
    public Integer deleteBatch(List<Long> ids) {
        return baseExtMapper.deleteBatchIds(ids);
    }

    /**
     * 保留，暂无逻辑
     */
    @Override
    public Integer deleteOneByKeys(Tuple2<String, Object>... tuples) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Integer deleteByCondition(ConditionQueryRequest request) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Integer deleteByCondition(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Integer deleteBatchByCondition(ConditionQueryRequest request) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Integer deleteBatchByCondition(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    /**
     * 删除n天前时间
     */
    @Override
    public Tuple2<Long, Integer> deleteExpireByDays(int days, int limit, QueryWrapper<T> query) {
        // days is clamped to at least 1, so 0 or a negative value still means one day back; days 7
        // gives -7, a cutoff seven days before now.
        int addDays = -Math.max(days, 1);
        Date endDate = DateUtils.addDays(new Date(), addDays);
        String endDateFormat = DateUtils.formatYmdHfm(endDate);
        // Adds the cutoff to the caller's own wrapper, so that QueryWrapper is changed by this
        // call and keeps the create_time condition afterwards.
        query.le("create_time", endDateFormat);
        // Only the first page of at most limit rows is selected and deleted per call. With 250
        // expired rows and limit 100, the result is 250 paired with the rows deleted from those
        // 100, and the rest need further calls.
        Page page = new Page(1, limit);
        IPage<Map<String, Object>> result = baseExtMapper.selectMapsPage(page, query);
        // With no match it returns (0, 0) without issuing a delete.
        if (null == result || result.getTotal() == 0) {
            return Tuple.of(0L, 0);
        }
        List<Map<String, Object>> records = result.getRecords();
        // Ids come from each row map's id key and are gathered into a Set, so a repeated id is
        // passed to the delete once.
        Set<Long> ids = records.stream().map(x -> MapUtils.getLong(x, "id")).collect(Collectors.toSet());
        int rows = baseExtMapper.deleteBatchIds(ids);
        // The first element is the match total measured before the delete, not the number of rows
        // left afterwards.
        return Tuple.of(result.getTotal(), rows);
    }

    /**
     * @return 影响行数
     */
    @Override
    public Integer updateById(T t) {
        return baseExtMapper.updateById(t);
    }

    @Override
    public Integer updateById(Map<String, Object> map, Long id) {

        // A null from map2Bean ends the update with 0 before any setter or mapper call.
        T entity = CommonUtils.map2Bean(map, targetClass);
        if (null == entity) {
            return 0;
        }
        // The id is set reflectively through setId, so T must expose that method; it overrides any
        // id that map2Bean took from the map.
        ReflectUtil.invoke(entity, "setId", id);
        return baseExtMapper.updateById(entity);
    }

    @Override
    public Integer updateBatch(List<T> list) {
        // A null or empty list returns 0 without touching the mapper.
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }
        int rows = 0;
        // Each entity is updated by its own updateById call, and the per-call row counts are
        // summed into the result.
        for (T entity : list) {
            rows += baseExtMapper.updateById(entity);
        }
        return rows;
    }

    @Override
    public Integer updateBatchMap(List<Map<String, Object>> list) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Integer updateByKeys(Map<String, Object> fields, Tuple2<String, Object>... tuples) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public List<T> findAllWithoutPageAndSort(ConditionQueryRequest request) {
        // Runs the same selectList query as findByCondition, with no Page object passed to the
        // mapper.
        return baseExtMapper.selectList(ConditionUtils.asQueryWrapper(request));
    }

    @Override
    public List<T> findAllWithoutPageAndSort(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public List<Map<String, Object>> findAllMapWithoutPageAndSort(ConditionQueryRequest request) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public List<Map<String, Object>> findAllMapWithoutPageAndSort(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    public com.calnelor.ultraman.oqsengine.sdk.vo.Page<T> findPageByCondition(ConditionQueryRequest request) {
        QueryWrapper query = ConditionUtils.asQueryWrapper(request);
        // MyBatis-Plus Page takes the current page first and the size second, so pageNo 2 with
        // pageSize 10 selects matches 11 to 20.
        Page page = new Page(request.getPageNo(), request.getPageSize());
        IPage<T> pageResult = baseExtMapper.selectPage(page, query);
        Summary summary = new Summary();
        summary.setTotal(pageResult.getTotal());
        // The SDK Page carries the page's records, a Summary holding the total match count, and
        // the size and current page as MyBatis-Plus reports them.
        return new com.calnelor.ultraman.oqsengine.sdk.vo.Page(pageResult.getRecords(), summary,
                pageResult.getSize(), pageResult.getCurrent());
    }

    public com.calnelor.ultraman.oqsengine.sdk.vo.Page<T> findPageByCondition(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    public com.calnelor.ultraman.oqsengine.sdk.vo.Page<Map<String, Object>> findPageMapByCondition(
            ConditionQueryRequest request) {
        QueryWrapper query = ConditionUtils.asQueryWrapper(request);
        Page page = new Page(request.getPageNo(), request.getPageSize());
        // Rows come back as the mapper's column maps; unlike findByConditionMap, no
        // CommonUtils.replaceKey step is applied here.
        IPage<Map<String, Object>> pageResult = baseExtMapper.selectMapsPage(page, query);
        Summary summary = new Summary();
        summary.setTotal(pageResult.getTotal());
        return new com.calnelor.ultraman.oqsengine.sdk.vo.Page(pageResult.getRecords(), summary,
                pageResult.getSize(), pageResult.getCurrent());
    }

    public com.calnelor.ultraman.oqsengine.sdk.vo.Page<Map<String, Object>> findPageMapByCondition(
            ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public List<T> findByCondition(ConditionQueryRequest request) {
        return baseExtMapper.selectList(ConditionUtils.asQueryWrapper(request));
    }

    @Override
    public List<T> findByCondition(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public List<Map<String, Object>> findByConditionMap(ConditionQueryRequest request) {
        List<Map<String, Object>> entities = baseExtMapper.selectMaps(ConditionUtils.asQueryWrapper(request));
        // Every row map passes through CommonUtils.replaceKey before return, so keys here are
        // whatever that helper produces, which the paged map finder does not apply.
        return entities.stream().map(CommonUtils::replaceKey).collect(Collectors.toList());
    }

    @Override
    public List<Map<String, Object>> findByConditionMap(ExpQuery expQuery) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public DataCollection<Map<String, Object>> findCollectionMapByIds(IEntityClass clz, List<Long> ids) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass clz,
                                                                               ConditionQueryRequest builder) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass clz, ExpRel rel) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public T findOneById(Long id) {
        return baseExtMapper.selectById(id);
    }

    @Override
    public Map<String, Object> findOneMapById(Long id) {
        // An id with no row gives bean2Map a null entity, and the result then depends on how that
        // helper treats null.
        return CommonUtils.bean2Map(baseExtMapper.selectById(id));
    }

    @Override
    public T findOneByKeys(Tuple2<String, Object>... tuples) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

    @Override
    public Map<String, Object> findOneMapByKeys(Tuple2<String, Object>... tuples) {
        throw new StoreNotImplementedException("method is not impl DataStoreFacade");
    }

}
