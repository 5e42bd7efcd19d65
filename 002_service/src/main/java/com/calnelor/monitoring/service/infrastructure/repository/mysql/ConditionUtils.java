/*
 * Translates a ConditionQueryRequest into MyBatis-Plus criteria, either on a new QueryWrapper or
 * on an MPJLambdaWrapper the caller supplies. Both entry points run the same two passes in order:
 * sort entries become ORDER BY clauses, then each field condition becomes a comparison on a
 * snake_case column. Every column name is converted from camel case and checked against a pattern
 * before use. Values come from the condition's string list, and those used for gt, ge, lt, le and
 * range bounds are turned into Integer or Long when they are all digits.
 */
package com.calnelor.monitoring.service.infrastructure.repository.mysql;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.google.common.base.CaseFormat;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.consumer.Consumer2;
import com.calnelor.monitoring.service.infrastructure.exception.StoreNotImplementedException;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class ConditionUtils {

    /**
     * Accepts one or more segments of letters, digits and underscores joined by single dots, such
     * as create_time or t.create_time.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");

    /**
     * Column names end up as raw SQL text in the wrappers, so any name with other characters, such
     * as spaces or quotes, is rejected with IllegalArgumentException instead of being passed on.
     */
    private static String column(String name) {
        if (null == name || !COLUMN_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid column name: " + name);
        }
        return name;
    }

    private static void sort(ConditionQueryRequest request, Consumer2<String,String> consumer2) {
        if (CollectionUtils.isNotEmpty(request.getSort())) {
            // one column at a time, in the requested order, each with its own direction
            request.getSort().forEach(p -> {
                // Sort fields are read as lowerCamel, so createTime becomes create_time, and the
                // name is validated even when the order turns out to be unrecognised.
                String sortColumn = column(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, p.getField()));
                String ascColumns = "asc".equalsIgnoreCase(p.getOrder()) ? sortColumn : null;
                String descColumns = "desc".equalsIgnoreCase(p.getOrder()) ? sortColumn : null;

                // An order other than asc or desc in any case yields (null, null), which both
                // callers skip because of their isNotBlank checks, so that sort entry adds
                // nothing.
                consumer2.accept(ascColumns, descColumns);
            });
        }
    }

    private static <T> void condition2QueryWrapper(ConditionQueryRequest request, QueryWrapper<T> queryWrapper, MPJLambdaWrapper<T> mpjQuery) {
        // getConditions() is dereferenced without a check, so the request must carry a conditions
        // object; each field adds one more criterion, joined by the wrapper's default AND.
        for (FieldCondition field : request.getConditions().getFields()) {
            // Condition codes are read as UPPER_CAMEL, so CreateTime becomes create_time before
            // validation.
            String code = column(CaseFormat.UPPER_CAMEL.converterTo(CaseFormat.LOWER_UNDERSCORE).convert(field.getCode()));
            switch (field.getOperation()) {
                // like, nil, eq and ne pass the first value as a string, while the ordering
                // comparisons convert it with asNumber.
                case like:
                    if (null != queryWrapper) queryWrapper.like(code, first(field.getValue()));
                    if (null != mpjQuery) mpjQuery.like(code, first(field.getValue()));
                    break;
                case nil:
                    if (null != queryWrapper) queryWrapper.notLike(code, first(field.getValue()));
                    if (null != mpjQuery) mpjQuery.notLike(code, first(field.getValue()));
                    break;
                case gt:
                    if (null != queryWrapper) queryWrapper.gt(code, firstObj(field.getValue()));
                    if (null != mpjQuery) mpjQuery.gt(code, firstObj(field.getValue()));
                    break;
                case ge:
                    if (null != queryWrapper) queryWrapper.ge(code, firstObj(field.getValue()));
                    if (null != mpjQuery) mpjQuery.ge(code, firstObj(field.getValue()));
                    break;
                case lt:
                    if (null != queryWrapper) queryWrapper.lt(code, firstObj(field.getValue()));
                    if (null != mpjQuery) mpjQuery.lt(code, firstObj(field.getValue()));
                    break;
                case le:
                    // le reads the second value, and get falls back to the first when the list
                    // holds only one.
                    if (null != queryWrapper) queryWrapper.le(code, getObj(field.getValue(), 1));
                    if (null != mpjQuery) mpjQuery.le(code, getObj(field.getValue(), 1));
                    break;
                case eq:
                    if (null != queryWrapper) queryWrapper.eq(code, first(field.getValue()));
                    if (null != mpjQuery) mpjQuery.eq(code, first(field.getValue()));
                    break;
                case ne:
                    if (null != queryWrapper) queryWrapper.ne(code, first(field.getValue()));
                    if (null != mpjQuery) mpjQuery.ne(code, first(field.getValue()));
                    break;
                // in and ni pass the whole string list unconverted, so every element is bound as a
                // string.
                case in:
                    if (null != queryWrapper) queryWrapper.in(code, field.getValue());
                    if (null != mpjQuery) mpjQuery.in(code, field.getValue());
                    break;
                case ni:
                    if (null != queryWrapper) queryWrapper.notIn(code, field.getValue());
                    if (null != mpjQuery) mpjQuery.notIn(code, field.getValue());
                    break;
                // Range cases take the lower bound from index 0 and the upper from index 1; for
                // ["10","20"], ge_lt gives code >= 10 AND code < 20, and a one-element list uses
                // the same value for both bounds.
                case ge_le:
                    if (null != queryWrapper) {
                        queryWrapper.ge(code, firstObj(field.getValue()));
                        queryWrapper.le(code, getObj(field.getValue(), 1));
                    }
                    if (null != mpjQuery) {
                        mpjQuery.ge(code, firstObj(field.getValue()));
                        mpjQuery.le(code, getObj(field.getValue(), 1));
                    }
                    break;
                case ge_lt:
                    if (null != queryWrapper) {
                        queryWrapper.ge(code, firstObj(field.getValue()));
                        queryWrapper.lt(code, getObj(field.getValue(), 1));
                    }
                    if (null != mpjQuery) {
                        mpjQuery.ge(code, firstObj(field.getValue()));
                        mpjQuery.lt(code, getObj(field.getValue(), 1));
                    }
                    break;
                case gt_le:
                    if (null != queryWrapper) {
                        queryWrapper.gt(code, firstObj(field.getValue()));
                        queryWrapper.le(code, getObj(field.getValue(), 1));
                    }
                    if (null != mpjQuery) {
                        mpjQuery.gt(code, firstObj(field.getValue()));
                        mpjQuery.le(code, getObj(field.getValue(), 1));
                    }
                    break;
                case gt_lt:
                    if (null != queryWrapper) {
                        queryWrapper.gt(code, firstObj(field.getValue()));
                        queryWrapper.lt(code, getObj(field.getValue(), 1));
                    }
                    if (null != mpjQuery) {
                        mpjQuery.gt(code, firstObj(field.getValue()));
                        mpjQuery.lt(code, getObj(field.getValue(), 1));
                    }
                    break;
                default:
                    throw new StoreNotImplementedException("QueryWrapper not implement [{}]", field.getOperation());
            }
        }
    }


    public static <T> QueryWrapper<T> asQueryWrapper(ConditionQueryRequest request) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        // Ordering is added before the conditions, in the order the sort list gives it.
        sort(request, (asc,desc) -> {
            if (StringUtils.isNotBlank(asc)) {
                queryWrapper.orderByAsc(asc);
            }
            if (StringUtils.isNotBlank(desc)) {
                queryWrapper.orderByDesc(desc);
            }
        });
        // Passing null for the MPJ wrapper makes every case write only to queryWrapper.
        condition2QueryWrapper(request, queryWrapper, null);

        return queryWrapper;
    }

    /**
     * Appends to the wrapper the caller passes in rather than building a new one, so existing
     * joins and criteria on it stay in place.
     */
    public static <T> void asMPJLambdaWrapper(MPJLambdaWrapper<T> mpjQuery, ConditionQueryRequest request) {
        sort(request, (asc,desc) -> {
            if (StringUtils.isNotBlank(asc)) {
                mpjQuery.orderByAsc(asc);
            }
            if (StringUtils.isNotBlank(desc)) {
                mpjQuery.orderByDesc(desc);
            }
        });
        condition2QueryWrapper(request, null, mpjQuery);

    }

    public static String get(List<String> values, int index) {
        // Falls back to index 0 when the list is too short, so ["5"] with index 1 returns "5"; a
        // null or empty list still reaches values.get(0) and throws.
        return CollectionUtils.size(values) > index ? values.get(index) : values.get(0);
    }

    public static String first(List<String> values) {
        return get(values, 0);
    }

    public static Object firstObj(List<String> values) {
        return asNumber(get(values, 0));
    }

    public static Object getObj(List<String> values, int index) {
        return asNumber(get(values, index));
    }

    private static Object asNumber(String value) {
        // isNumeric accepts only digits, so "-3", "1.5" and "" stay strings; for digit strings
        // Integer is tried first, then Long if that gives null.
        if (StringUtils.isNumeric(value)) {
            Object obj = GeneralUtil.asInteger(value);
            if (null != obj) {
                return obj;
            }

            obj = GeneralUtil.asLong(value);
            if (null != obj) {
                return obj;
            }
        }

        // Any value that is not all digits, or that neither conversion handled, is bound as the
        // original string.
        return value;
    }

    private ConditionUtils() {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // calls.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
