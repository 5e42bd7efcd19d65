// Stand-in for the maker's OQS engine client store: a plain in-memory store per entity class implementing DataStoreFacade.
package com.calnelor.general.ultraman.store;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calnelor.general.ultraman.DataStoreFacade;
import com.calnelor.general.ultraman.exception.UltramanException;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.core.GenericTypeResolver;

/**
 * Subclasses are the entity's mapper beans (no constructor, methods must stay proxyable).
 * Rows live in memory, one table per entity class shared by every adapter of that class. Entities
 * are copied in and out; maps use the entity's field names as keys. Ids come from IdUtil when absent.
 * Queries evaluate every field condition, then sort and page (pageNo from 1, pageSize).
 */
public abstract class AbstractDataStoreAdapter<T> implements DataStoreFacade<T> {

    private static final Map<Class<?>, EntityTable> TABLES = new ConcurrentHashMap<>();

    private static final int DEFAULT_PAGE_SIZE = 10;

    private final Class<T> entityType;

    private final EntityTable table;

    private final IEntityClass entityClass;

    @SuppressWarnings("unchecked")
    protected AbstractDataStoreAdapter() {
        Class<?> resolved = GenericTypeResolver.resolveTypeArgument(getClass(), AbstractDataStoreAdapter.class);
        if (null == resolved) {
            throw new UltramanException(getClass().getName() + " does not name its entity class");
        }
        this.entityType = (Class<T>) resolved;
        this.table = TABLES.computeIfAbsent(resolved, EntityTable::new);
        String name = resolved.getSimpleName();
        this.entityClass = new IEntityClass() {
            @Override
            public String toString() {
                return "IEntityClass[" + name + "]";
            }
        };
    }

    /**
     * The entity class's metadata (the in-memory store is ready from the start).
     */
    public IEntityClass entityClass() {
        return entityClass;
    }

    @Override
    public Long countAll() {
        return table.count(row -> true);
    }

    @Override
    public Long count(ConditionQueryRequest request) {
        return table.count(filter(request));
    }

    @Override
    public Long count(ExpQuery expQuery) {
        throw unsupported();
    }

    @Override
    public Long insert(Map<String, Object> map) {
        return table.insert(table.fromMap(map));
    }

    @Override
    public Long insert(T t) {
        long id = table.insert(table.fromEntity(t, true));
        table.setId(t, id);
        return id;
    }

    @Override
    public Long insert(T t, Map<String, Object> map) {
        Map<String, Object> row = table.fromEntity(t, true);
        row.putAll(table.fromMap(map));
        long id = table.insert(row);
        table.setId(t, id);
        return id;
    }

    @Override
    public Integer insertBatch(List<T> t) {
        int count = 0;
        for (T entity : null == t ? Collections.<T>emptyList() : t) {
            insert(entity);
            count++;
        }
        return count;
    }

    @Override
    public Integer insertBatchMap(List<Map<String, Object>> list) {
        int count = 0;
        for (Map<String, Object> map : null == list ? Collections.<Map<String, Object>>emptyList() : list) {
            insert(map);
            count++;
        }
        return count;
    }

    @Override
    public Integer deleteById(Long id) {
        return table.delete(Collections.singletonList(id));
    }

    @Override
    public Integer deleteBatch(List<Long> ids) {
        return null == ids ? 0 : table.delete(ids);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Integer deleteOneByKeys(Tuple2<String, Object>... tuples) {
        return table.deleteWhere(byKeys(tuples), 1);
    }

    @Override
    public Integer deleteByCondition(ConditionQueryRequest request) {
        return table.deleteWhere(filter(request), -1);
    }

    @Override
    public Integer deleteByCondition(ExpQuery expQuery) {
        throw unsupported();
    }

    @Override
    public Integer deleteBatchByCondition(ConditionQueryRequest request) {
        return table.deleteWhere(filter(request), -1);
    }

    @Override
    public Integer deleteBatchByCondition(ExpQuery expQuery) {
        throw unsupported();
    }

    @Override
    public Tuple2<Long, Integer> deleteExpireByDays(int days, int limit, QueryWrapper<T> query) {
        throw new UnsupportedOperationException("SQL query wrappers do not apply to the entity store");
    }

    @Override
    public Integer updateById(T t) {
        Map<String, Object> values = table.fromEntity(t, true);
        Object id = values.get(EntityTable.ID);
        return null == id ? 0 : table.update(((Number) id).longValue(), values);
    }

    @Override
    public Integer updateById(Map<String, Object> map, Long id) {
        return table.update(id, table.fromMap(map));
    }

    @Override
    public Integer updateBatch(List<T> list) {
        int count = 0;
        for (T entity : null == list ? Collections.<T>emptyList() : list) {
            count += updateById(entity);
        }
        return count;
    }

    @Override
    public Integer updateBatchMap(List<Map<String, Object>> list) {
        int count = 0;
        for (Map<String, Object> map : null == list ? Collections.<Map<String, Object>>emptyList() : list) {
            Map<String, Object> values = table.fromMap(map);
            Object id = values.get(EntityTable.ID);
            count += null == id ? 0 : table.update(((Number) id).longValue(), values);
        }
        return count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Integer updateByKeys(Map<String, Object> fields, Tuple2<String, Object>... tuples) {
        return table.updateWhere(byKeys(tuples), table.fromMap(fields));
    }

    @Override
    public List<T> findAllWithoutPageAndSort(ConditionQueryRequest request) {
        return toEntities(table.select(filter(request)));
    }

    @Override
    public List<T> findAllWithoutPageAndSort(ExpQuery expQuery) {
        throw unsupported();
    }

    @Override
    public List<Map<String, Object>> findAllMapWithoutPageAndSort(ConditionQueryRequest request) {
        return toMaps(table.select(filter(request)));
    }

    @Override
    public List<Map<String, Object>> findAllMapWithoutPageAndSort(ExpQuery expQuery) {
        throw unsupported();
    }

    /**
     * Rows meeting the conditions, sorted, and paged when the request names a page size.
     */
    @Override
    public List<T> findByCondition(ConditionQueryRequest request) {
        return toEntities(query(request));
    }

    @Override
    public List<T> findByCondition(ExpQuery expQuery) {
        throw unsupported();
    }

    @Override
    public List<Map<String, Object>> findByConditionMap(ConditionQueryRequest request) {
        return toMaps(query(request));
    }

    @Override
    public List<Map<String, Object>> findByConditionMap(ExpQuery expQuery) {
        throw unsupported();
    }

    /**
     * One page of the rows meeting the conditions (page 1 and 10 rows when the request names none).
     */
    public Page<T> findPageByCondition(ConditionQueryRequest request) {
        List<Map<String, Object>> all = table.select(filter(request));
        return new Page<>(toEntities(page(all, request)), summary(all.size()), pageSize(request), pageNo(request));
    }

    /**
     * One page of the rows meeting the conditions as maps (page 1 and 10 rows when the request names none).
     */
    public Page<Map<String, Object>> findPageMapByCondition(ConditionQueryRequest request) {
        List<Map<String, Object>> all = table.select(filter(request));
        return new Page<>(toMaps(page(all, request)), summary(all.size()), pageSize(request), pageNo(request));
    }

    @Override
    public DataCollection<Map<String, Object>> findCollectionMapByIds(IEntityClass clz, List<Long> ids) {
        throw unsupported();
    }

    @Override
    public DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass clz,
                                                                           ConditionQueryRequest builder) {
        throw unsupported();
    }

    @Override
    public DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass clz, ExpRel rel) {
        throw unsupported();
    }

    @Override
    public T findOneById(Long id) {
        Map<String, Object> row = table.get(id);
        return null == row ? null : entityType.cast(table.toEntity(row));
    }

    @Override
    public Map<String, Object> findOneMapById(Long id) {
        Map<String, Object> row = table.get(id);
        return null == row ? null : table.toMap(row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T findOneByKeys(Tuple2<String, Object>... tuples) {
        List<Map<String, Object>> rows = table.select(byKeys(tuples));
        return rows.isEmpty() ? null : entityType.cast(table.toEntity(rows.get(0)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> findOneMapByKeys(Tuple2<String, Object>... tuples) {
        List<Map<String, Object>> rows = table.select(byKeys(tuples));
        return rows.isEmpty() ? null : table.toMap(rows.get(0));
    }

    private Predicate<Map<String, Object>> filter(ConditionQueryRequest request) {
        if (null == request || null == request.getConditions() || null == request.getConditions().getFields()) {
            return row -> true;
        }
        var conditions = new ArrayList<>(request.getConditions().getFields());
        // resolve every code now so that an unknown field fails even on an empty store
        conditions.forEach(c -> table.fieldName(c.getCode()));
        return row -> ConditionMatcher.matchesAll(table, row, conditions);
    }

    private Predicate<Map<String, Object>> byKeys(Tuple2<String, Object>[] tuples) {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Tuple2<String, Object> tuple : null == tuples ? new Tuple2[0] : tuples) {
            names.add(table.fieldName(tuple._1));
            values.add(ConditionMatcher.asText(tuple._2));
        }
        return row -> {
            for (int i = 0; i < names.size(); i++) {
                if (!ConditionMatcher.matches(row.get(names.get(i)), ConditionOp.eq,
                        Collections.singletonList(values.get(i)))) {
                    return false;
                }
            }
            return true;
        };
    }

    private List<Map<String, Object>> query(ConditionQueryRequest request) {
        List<Map<String, Object>> rows = table.select(filter(request));
        if (null != request && null != request.getPageSize() && request.getPageSize() > 0) {
            return page(rows, request);
        }
        return sort(rows, request);
    }

    private List<Map<String, Object>> sort(List<Map<String, Object>> rows, ConditionQueryRequest request) {
        if (null != request && null != request.getSort() && !request.getSort().isEmpty()) {
            rows.sort(ConditionMatcher.comparator(table, request.getSort()));
        }
        return rows;
    }

    private List<Map<String, Object>> page(List<Map<String, Object>> rows, ConditionQueryRequest request) {
        List<Map<String, Object>> sorted = sort(new ArrayList<>(rows), request);
        long size = pageSize(request);
        long from = (pageNo(request) - 1) * size;
        return sorted.stream().skip(from).limit(size).collect(Collectors.toList());
    }

    private static long pageNo(ConditionQueryRequest request) {
        Integer pageNo = null == request ? null : request.getPageNo();
        return null == pageNo || pageNo < 1 ? 1 : pageNo;
    }

    private static long pageSize(ConditionQueryRequest request) {
        Integer pageSize = null == request ? null : request.getPageSize();
        return null == pageSize || pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    private static Summary summary(long total) {
        Summary summary = new Summary();
        summary.setTotal(total);
        return summary;
    }

    private List<T> toEntities(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> entityType.cast(table.toEntity(row))).collect(Collectors.toList());
    }

    private List<Map<String, Object>> toMaps(List<Map<String, Object>> rows) {
        return rows.stream().map(table::toMap).collect(Collectors.toList());
    }

    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("expression queries are not supported by the in-memory entity store");
    }
}
