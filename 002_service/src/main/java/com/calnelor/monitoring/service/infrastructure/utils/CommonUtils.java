/*
 * Stateless static helpers for the monitoring service: id generation, classpath reading, map/bean
 * conversion through JavaBeans introspection, string and collection trimming, and parsing of index
 * data and invoice values. A few methods form chains. fromIndexData splits ";"-separated
 * "key:value" pairs, passes them to fillKeyExtension, and that method unpacks invoice values
 * through asTuple2 and clearInvalidValue. The getCond* methods read a field's values from a
 * ConditionQueryRequest and remove the field by default, so a second read of the same field finds
 * nothing. The only shared mutable object is the static id generator.
 */
package com.calnelor.monitoring.service.infrastructure.utils;

import com.baomidou.mybatisplus.core.incrementer.DefaultIdentifierGenerator;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.ReflectUtil;
import com.calnelor.monitoring.service.api.model.IndexDataExpand;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {

    private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Keys in this list keep their snake_case form in replaceKey; all other keys are converted to
     * camelCase.
     */
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("tenant_id", "tenant_code",
            "create_time", "update_time", "create_user_id", "update_user_id", "create_user_name", "update_user_name",
            "delete_flag");

    /**
     * One generator instance is shared by every nextId call.
     */
    private static IdentifierGenerator IDENTIFIER_GENERATOR = new DefaultIdentifierGenerator();

    public static Long nextId() {
        // For callers that have no entity to pass to the generator.
        return nextId(null);
    }

    public static Long nextId(Object entity) {
        // The generator returns a Number; longValue turns it into the Long callers expect.
        return IDENTIFIER_GENERATOR.nextId(entity).longValue();
    }

    public static InputStream getResourceAsStream(String resource) {
        // Class.getResourceAsStream resolves names without a leading "/" against this class's
        // package.
        InputStream inputStream = CommonUtils.class.getResourceAsStream(resource);
        // The fallback goes to the class loader, which resolves from the classpath root. The
        // result is null if neither lookup finds the resource.
        return null == inputStream ? CommonUtils.class.getClassLoader().getResourceAsStream(resource) : inputStream;
    }

    /**
     * Reads the whole stream as UTF-8 and leaves closing it to the caller. On an IOException it
     * logs and returns null.
     */
    public static String asString(InputStream is) {
        try {
            return CharStreams.toString(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error(StringUtils.EMPTY, e);
        }
        return null;
    }

    public static Map<String, Object> replaceKey(Map<String, Object> map) {
        // Defaults: dates become epoch-millisecond strings and every other value is stringified.
        return replaceKey(map, true, true);
    }

    /**
     * map key 转换为camel格式
     *
     * @param map        map
     * @param transferDate transferDate
     * @return Map
     */
    public static Map<String, Object> replaceKey(Map<String, Object> map, boolean transferDate, boolean val2Str) {
        // The result is a new HashMap. A null or empty input yields an empty map and is left
        // untouched.
        Map<String, Object> resultMap = Maps.newHashMap();
        if (MapUtils.isNotEmpty(map)) {
            for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> entry = iterator.next();
                // Example: "order_no" becomes "orderNo", while "create_time" stays as is. Keys
                // that convert to the same name overwrite each other in iteration order.
                String key = SYSTEM_FIELDS.contains(entry.getKey()) ? entry.getKey() :
                        CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, entry.getKey());
                Object value = map.get(entry.getKey());
                // A LocalDateTime is turned into an epoch-millisecond string. With val2Str false,
                // all other values keep their own type.
                if (transferDate && value instanceof LocalDateTime) {
                    resultMap.put(key, GeneralUtil.asString(DateUtils.asTimeMils((LocalDateTime) value)));
                } else {
                    resultMap.put(key, val2Str ? GeneralUtil.asString(value) : value);
                }
            }
            // The caller's map is emptied after copying, so it must be mutable.
            map.clear();
        }
        return resultMap;
    }

    public static Map<String, String> str2Map(String value) {
        // The trailing ";" is dropped so the splitter sees no empty entry. For example, "a:1;b:2;"
        // gives {a=1, b=2}. Guava throws on an entry without ":" or on a duplicate key, and its
        // map is unmodifiable, unlike the blank-input HashMap.
        value = StringUtils.removeEnd(value, ";");
        return StringUtils.isNotBlank(value) ?
                Splitter.on(";").withKeyValueSeparator(":").split(value) : Maps.newHashMap();
    }

    public static String getCronWithHour(List<String> values) {
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        // One leading "0" is stripped from each hour, so ["08","10"] produces "0 0 8,10 * * ?",
        // which fires at minute zero of those hours.
        String result = values.stream().map(value -> StringUtils.startsWith(value, "0") ? value.substring(1) : value)
                .collect(Collectors.joining(","));
        return String.format("0 0 %s * * ?", result);
    }

    /**
     * Map --> Bean: 利用Introspector,PropertyDescriptor实现 Map --> Bean
     */
    public static <T> T map2Bean(Map<String, Object> map, Class<T> clazz) {
        try {
            // Needs an accessible no-arg constructor. If it is missing, the method logs and
            // returns null.
            T bean = clazz.newInstance();
            return map2Bean(map, bean, clazz);
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("map2Bean newInstance error", e);
        }
        return null;
    }

    /**
     * Only map keys that match a bean property name and have non-null values are copied; null
     * values leave the property unchanged. A matching key without a setter, or a value of the
     * wrong type, throws. The catch then logs and returns null, discarding the partly filled bean.
     */
    public static <T> T map2Bean(Map<String, Object> map, T bean, Class<T> clazz) {
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

            for (PropertyDescriptor property : propertyDescriptors) {
                String key = property.getName();
                if (map.containsKey(key)) {
                    Object value = map.get(key);
                    if (null != value) {
                        property.getWriteMethod().invoke(bean, value);
                    }
                }
            }

            return bean;
        } catch (Exception e) {
            log.error("map2Bean error", e);
        }
        return null;
    }


    /**
     * Bean --> Map: 利用反射实现对象到Map 的转换
     */
    public static Map<String, Object> bean2Map(Object obj) {
        // Every readable property except "class" is put in the map, null values included. If an
        // exception occurs, including a null obj, it is logged and whatever map was built so far
        // is returned.
        Map<String, Object> map = new HashMap<>();
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor property : propertyDescriptors) {
                String key = property.getName();
                if (key.compareToIgnoreCase("class") == 0) {
                    continue;
                }
                Method getter = property.getReadMethod();
                Object value = getter != null ? getter.invoke(obj) : null;
                map.put(key, value);
            }
        } catch (Exception e) {
            log.error("bean2Map error", e);
        }
        return map;
    }

    public static String subCollection(Collection<String> value, int max, String placeHolder) {
        if (CollectionUtils.isEmpty(value)) {
            return null;
        }
        // Nulls are dropped and duplicates removed through a Set, so output order follows the set,
        // not the input order.
        Collection<String> values = value.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        List<String> list = Lists.newArrayList(values);
        // Keeps at most max items. For example, three distinct values with max 2 and "..." give
        // two of them joined by "," followed by "...".
        return CollectionUtils.size(list) <= max ? Joiner.on(",").join(list)
                : Joiner.on(",").join(list.subList(0, max)) + placeHolder;
    }

    public static String substring(String value, int max, String placeHolder) {
        if (StringUtils.length(value) > max) {
            // A truncated result is exactly max characters long. For example, "abcdefgh" with max
            // 5 and "..." gives "ab...". A null value has length 0 and is returned unchanged.
            return StringUtils.substring(value, 0, max - StringUtils.length(placeHolder)) + placeHolder;
        }
        return value;
    }

    public static String join(List<String> values, CharSequence delimiter) {
        // An empty or null list yields null rather than "".
        return CollectionUtils.isEmpty(values) ? null : String.join(delimiter, values);
    }

    public static <T> List<T> split(String str, String separator, Function<Object, ? extends T> mapper) {
        // StringUtils.split treats each character of separator as a delimiter and drops empty
        // tokens, so "1,,2" with "," gives two elements. Blank input yields null, not an empty
        // list.
        return StringUtils.isBlank(str) ? null :
                Stream.of(StringUtils.split(str, separator)).map(mapper).collect(Collectors.toList());
    }

    public static Long parseLong(Object value) {
        try {
            // Any parse failure yields null. For example, "12" gives 12 and "1.5" gives null.
            return null == value ? null : Long.valueOf(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static IndexDataExpand fromIndexData(String indexData) {
        // Blank input gives an empty IndexDataExpand rather than null.
        return StringUtils.isBlank(indexData) ?
                new IndexDataExpand() : fromList(Splitter.on(";").splitToList(indexData));
    }

    private static IndexDataExpand fromList(List<String> indexList) {
        IndexDataExpand extension = new IndexDataExpand();
        for (String indexValue : indexList) {
            // Empty tokens are dropped, so "k:" or ":v" yields one token and is skipped. For
            // "k:a:b" only "a" is kept as the value.
            String[] item = StringUtils.split(indexValue, ":");
            if (item.length < 2) {
                continue;
            }
            String key = item[0];
            String value = item[1];
            fillKeyExtension(extension, key, value);
        }
        return extension;
    }


    public static String getInvoices(String invoiceNo, String invoiceCode) {
        // Produces "no,code", the form asTuple2 splits again. A code without a number gives null.
        if (StringUtils.isNotBlank(invoiceNo) && StringUtils.isNotBlank(invoiceCode)) {
            return Joiner.on(",").join(invoiceNo, invoiceCode);
        } else if (StringUtils.isNotBlank(invoiceNo)) {
            return invoiceNo;
        } else {
            return null;
        }
    }

    public static Tuple2<String, String> asTuple2(String invoiceValue) {
        String invoiceNo = StringUtils.EMPTY;
        String invoiceCode = StringUtils.EMPTY;
        if (StringUtils.isBlank(invoiceValue)) {
            return Tuple.of(invoiceNo, invoiceCode);
        }
        // Pieces are trimmed and empty ones dropped, so " 12 , , 34" yields ["12","34"]. Pieces
        // after the second are ignored.
        List<String> invoiceInfo = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(invoiceValue);

        if (invoiceInfo.size() >= 1) {
            invoiceNo = clearInvalidValue(invoiceInfo.get(0));
        }

        if (invoiceInfo.size() >= 2) {
            invoiceCode = clearInvalidValue(invoiceInfo.get(1));
        }

        return Tuple.of(invoiceNo, invoiceCode);
    }

    public static void fillKeyExtension(IndexDataExpand dataExpand, String key, String value) {
        // A key with no matching IndexDataType is ignored completely.
        IndexDataType dataType = IndexDataType.fromCode(key);
        if (null == dataType) {
            return;
        }
        // The type is recorded even when the value is blank.
        dataExpand.getIndexDataTypes().add(dataType);
        if (dataType == IndexDataType.INVOICE) {
            Tuple2<String, String> tp2 = asTuple2(value);
            dataExpand.setInvoiceNo(tp2._1);
            dataExpand.setInvoiceCode(tp2._2);
        } else {
            // Reflectively calls "set" plus the capitalized type code with the raw String, so
            // IndexDataExpand needs a matching String setter for each non-invoice type.
            ReflectUtil.invoke(dataExpand, "set" + StringUtils.capitalize(dataType.code()), value);
        }
        // For invoices the keyword is the whole raw value, not the split parts.
        if (StringUtils.isNotBlank(value)) {
            dataExpand.getKeywords().add(value);
        }
    }

    // strips trailing separators and placeholder suffixes such as ",null"
    private static String clearInvalidValue(String value) {
        // The anchored, reluctant group removes a trailing run of the listed suffixes. For
        // example, "456null" becomes "456" and "null" becomes "". defaultString turns the null
        // result for null input into "".
        return StringUtils.defaultString(RegExUtils.replaceAll(value, "(,|,全电发票|,null|null)*?$", ""), StringUtils.EMPTY);
    }

    public static String getCondFieldValue(String fieldKey, ConditionQueryRequest request) {
        // Defaults to removing the field from the request after reading it.
        return getCondFieldValue(fieldKey, request, true);
    }

    public static List<String> getCondFieldValues(String fieldKey, ConditionQueryRequest request, boolean remove) {
        // If a code appears more than once, the first condition wins. A null value list becomes an
        // empty list. Otherwise the condition's own list object is returned.
        Map<String, List<String>> fieldMap = request.getConditions().getFields().stream()
                .collect(Collectors.toMap(FieldCondition::getCode, f -> null == f.getValue() ? Lists.<String>newArrayList() : f.getValue(), (o, n) -> o));
        List<String> value = fieldMap.containsKey(fieldKey) ? fieldMap.get(fieldKey) : Lists.newArrayList();

        if (remove) {
            // Removes every condition with this code, including duplicates ignored above, so the
            // remaining request no longer filters on it.
            request.getConditions().getFields().removeIf(f -> fieldKey.equals(f.getCode()));
        }
        return value;
    }

    public static String getCondFieldValue(String fieldKey, ConditionQueryRequest request, boolean remove) {
        List<String> values = getCondFieldValues(fieldKey, request, remove);
        // Only the first value is used; an empty list gives null.
        return CollectionUtils.isEmpty(values) ? null : values.get(0);
    }

    public static Long getCondFieldLongValue(String fieldKey, ConditionQueryRequest request) {
        // Non-numeric or missing values give null, and the field is removed.
        return parseLong(getCondFieldValue(fieldKey, request, true));
    }

    public static Long getCondFieldLongValue(String fieldKey, ConditionQueryRequest request, boolean remove) {
        return parseLong(getCondFieldValue(fieldKey, request, remove));
    }

    public static <T> void forEach(Iterable<? extends T> elements,
                                   BiConsumer<Integer, ? super T> action) {
        Objects.requireNonNull(elements);
        Objects.requireNonNull(action);

        // Indexes start at 0 and go up by one per element in iteration order.
        int index = 0;
        for (T element : elements) {
            action.accept(index++, element);
        }
    }


    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        // Each call creates its own seen-map, so a fresh predicate is needed per stream. The first
        // element for each key passes and later ones fail. A null key throws, because
        // ConcurrentHashMap rejects nulls.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    public static FieldCondition buildCondition(String code, ConditionOp conditionOp, Collection<String> values) {
        FieldCondition fc = new FieldCondition();
        fc.setCode(code);
        fc.setOperation(conditionOp);
        // Values are copied into a new ArrayList, so the condition's list is mutable even when
        // built from singletonList.
        fc.setValue(Lists.newArrayList(values));
        return fc;
    }

    public static FieldCondition buildCondition(String code, ConditionOp conditionOp, String value) {
        return buildCondition(code, conditionOp, Collections.singletonList(value));
    }

    private CommonUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
