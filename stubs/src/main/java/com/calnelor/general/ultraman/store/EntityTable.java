// Stand-in part of the maker's OQS engine client: the in-memory rows of one entity class (thread-safe).
package com.calnelor.general.ultraman.store;

import com.calnelor.general.ultraman.exception.UltramanException;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.general.utils.TypeConverter;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.google.common.base.CaseFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

final class EntityTable {

    static final String ID = "id";

    private final Class<?> type;

    /** the entity's instance fields by name, subclass first */
    private final Map<String, Field> fields = new LinkedHashMap<>();

    /** rows by id in insertion order; each row maps field name to value */
    private final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    EntityTable(Class<?> type) {
        this.type = type;
        for (Class<?> c = type; null != c && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.putIfAbsent(field.getName(), field);
            }
        }
        if (!fields.containsKey(ID)) {
            throw new UltramanException(type.getName() + " has no id field");
        }
    }

    Class<?> type() {
        return type;
    }

    /**
     * The field name of a code: the code itself, or its lowerCamel form when written in snake_case.
     *
     * @throws UltramanException when the entity has no such field
     */
    String fieldName(String code) {
        if (null != code) {
            if (fields.containsKey(code)) {
                return code;
            }
            String camel = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, code);
            if (fields.containsKey(camel)) {
                return camel;
            }
        }
        throw new UltramanException(type.getSimpleName() + " has no field " + code);
    }

    /** The entity's field values (nulls left out when skipNulls). */
    Map<String, Object> fromEntity(Object entity, boolean skipNulls) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            try {
                Object value = entry.getValue().get(entity);
                if (null != value || !skipNulls) {
                    row.put(entry.getKey(), copy(value));
                }
            } catch (IllegalAccessException e) {
                throw new UltramanException("cannot read " + type.getSimpleName() + "." + entry.getKey(), e);
            }
        }
        return row;
    }

    /** The map's values converted to the field types; keys that are no field of the entity are left out. */
    Map<String, Object> fromMap(Map<String, Object> map) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (null == map) {
            return row;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String name = knownField(entry.getKey());
            if (null == name) {
                continue;
            }
            Field field = fields.get(name);
            try {
                row.put(name, copy(TypeConverter.convert(entry.getValue(), field.getType())));
            } catch (IllegalArgumentException e) {
                throw new UltramanException("bad value for " + type.getSimpleName() + "." + name + ": "
                        + entry.getValue(), e);
            }
        }
        return row;
    }

    /** A new entity holding copies of the row's values. */
    Object toEntity(Map<String, Object> row) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                Field field = fields.get(entry.getKey());
                Object value = entry.getValue();
                if (null != field && !(null == value && field.getType().isPrimitive())) {
                    field.set(entity, copy(value));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new UltramanException("cannot create " + type.getName(), e);
        }
    }

    /** The row as a map of every field: dates as epoch millis, enums by name. */
    Map<String, Object> toMap(Map<String, Object> row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : fields.keySet()) {
            Object value = row.get(name);
            if (TypeConverter.isTemporal(value)) {
                value = TypeConverter.toEpochMillis(value);
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            } else {
                value = copy(value);
            }
            map.put(name, value);
        }
        return map;
    }

    /** Sets the entity's id field. */
    void setId(Object entity, Long id) {
        try {
            Field field = fields.get(ID);
            field.set(entity, TypeConverter.convert(id, field.getType()));
        } catch (IllegalAccessException e) {
            throw new UltramanException("cannot set the id of " + type.getSimpleName(), e);
        }
    }

    /**
     * Stores a new row (a new id when it has none, creation fields filled); returns its id.
     *
     * @throws UltramanException when a row with that id exists
     */
    long insert(Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>(values);
        Object given = row.get(ID);
        long id = null == given ? IdUtil.nextId() : ((Number) TypeConverter.convert(given, Long.class)).longValue();
        row.put(ID, TypeConverter.convert(id, fields.get(ID).getType()));
        fillSystemFields(row, true);
        lock.writeLock().lock();
        try {
            if (rows.containsKey(id)) {
                throw new UltramanException(type.getSimpleName() + " " + id + " exists");
            }
            rows.put(id, row);
        } finally {
            lock.writeLock().unlock();
        }
        return id;
    }

    /** Lays the values over the row with that id (update fields filled); returns 1, or 0 when there is no such row. */
    int update(Long id, Map<String, Object> values) {
        if (null == id) {
            return 0;
        }
        Map<String, Object> changes = new LinkedHashMap<>(values);
        changes.remove(ID);
        fillSystemFields(changes, false);
        lock.writeLock().lock();
        try {
            Map<String, Object> row = rows.get(id);
            if (null == row) {
                return 0;
            }
            row.putAll(changes);
            return 1;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Lays the values over every row that meets the test; returns how many. */
    int updateWhere(Predicate<Map<String, Object>> test, Map<String, Object> values) {
        Map<String, Object> changes = new LinkedHashMap<>(values);
        changes.remove(ID);
        fillSystemFields(changes, false);
        lock.writeLock().lock();
        try {
            int count = 0;
            for (Map<String, Object> row : rows.values()) {
                if (test.test(row)) {
                    row.putAll(changes);
                    count++;
                }
            }
            return count;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Removes the rows with those ids; returns how many there were. */
    int delete(Collection<Long> ids) {
        lock.writeLock().lock();
        try {
            int count = 0;
            for (Long id : ids) {
                if (null != id && null != rows.remove(id)) {
                    count++;
                }
            }
            return count;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Removes the rows that meet the test, at most limit of them (all when limit &lt; 0); returns how many. */
    int deleteWhere(Predicate<Map<String, Object>> test, int limit) {
        lock.writeLock().lock();
        try {
            int count = 0;
            var iterator = rows.values().iterator();
            while (iterator.hasNext() && (limit < 0 || count < limit)) {
                if (test.test(iterator.next())) {
                    iterator.remove();
                    count++;
                }
            }
            return count;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Copies of the rows that meet the test, in insertion order. */
    List<Map<String, Object>> select(Predicate<Map<String, Object>> test) {
        lock.readLock().lock();
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> row : rows.values()) {
                if (test.test(row)) {
                    result.add(new LinkedHashMap<>(row));
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /** A copy of the row with that id, or null. */
    Map<String, Object> get(Long id) {
        if (null == id) {
            return null;
        }
        lock.readLock().lock();
        try {
            Map<String, Object> row = rows.get(id);
            return null == row ? null : new LinkedHashMap<>(row);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** How many rows meet the test. */
    long count(Predicate<Map<String, Object>> test) {
        lock.readLock().lock();
        try {
            return rows.values().stream().filter(test).count();
        } finally {
            lock.readLock().unlock();
        }
    }

    private String knownField(String key) {
        if (null == key) {
            return null;
        }
        if (fields.containsKey(key)) {
            return key;
        }
        String camel = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key);
        return fields.containsKey(camel) ? camel : null;
    }

    /**
     * Fills the system fields the engine keeps: on insert the creation time, user and tenant
     * (when the row has none), on update the update time and user.
     */
    private void fillSystemFields(Map<String, Object> row, boolean creating) {
        long now = System.currentTimeMillis();
        IAuthorizedUser user = UserInfoHolder.get();
        String prefix = creating ? "create" : "update";
        fillIfAbsent(row, prefix + "Time", now);
        if (null != user) {
            fillIfAbsent(row, prefix + "UserId", user.getId());
            fillIfAbsent(row, prefix + "UserName",
                    null != user.getUserName() && !user.getUserName().isBlank() ? user.getUserName() : user.getUsername());
            if (creating) {
                fillIfAbsent(row, "tenantId", user.getTenantId());
                fillIfAbsent(row, "tenantCode", user.getTenantCode());
            }
        }
    }

    private void fillIfAbsent(Map<String, Object> row, String name, Object value) {
        Field field = fields.get(name);
        if (null == field || null == value || null != row.get(name)) {
            return;
        }
        try {
            row.put(name, TypeConverter.convert(value, field.getType()));
        } catch (IllegalArgumentException e) {
            // the entity keeps this field in a form of its own: leave it alone
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof List) {
            return new ArrayList<>((List) value);
        }
        if (value instanceof Map) {
            return new LinkedHashMap<>((Map) value);
        }
        if (value instanceof Set) {
            return new LinkedHashSet<>((Set) value);
        }
        return value;
    }
}
