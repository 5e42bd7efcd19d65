// Stand-in part of the maker's OQS engine client: evaluates field conditions and sort items on in-memory rows.
package com.calnelor.general.ultraman.store;

import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.TypeConverter;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ConditionMatcher {

    /**
     * A value as the text a condition holds: dates as epoch millis, enums by name.
     */
    static String asText(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    /**
     * Whether the field value meets the condition.
     */
    static boolean matches(Object fieldValue, ConditionOp op, List<String> values) {
        if (null == op) {
            throw new IllegalArgumentException("condition without an operation");
        }
        switch (op) {
            case eq:
                return equal(fieldValue, get(values, 0));
            case ne:
                return !equal(fieldValue, get(values, 0));
            case in:
                return null != values && values.stream().anyMatch(v -> equal(fieldValue, v));
            case ni:
                return null == values || values.stream().noneMatch(v -> equal(fieldValue, v));
            case like:
                return like(fieldValue, get(values, 0));
            case nil:
                return !like(fieldValue, get(values, 0));
            case gt:
                return compareTo(fieldValue, get(values, 0), c -> c > 0);
            case ge:
                return compareTo(fieldValue, get(values, 0), c -> c >= 0);
            case lt:
                return compareTo(fieldValue, get(values, 0), c -> c < 0);
            case le:
                return compareTo(fieldValue, get(values, 1), c -> c <= 0);
            case ge_le:
                return compareTo(fieldValue, get(values, 0), c -> c >= 0)
                        && compareTo(fieldValue, get(values, 1), c -> c <= 0);
            case ge_lt:
                return compareTo(fieldValue, get(values, 0), c -> c >= 0)
                        && compareTo(fieldValue, get(values, 1), c -> c < 0);
            case gt_le:
                return compareTo(fieldValue, get(values, 0), c -> c > 0)
                        && compareTo(fieldValue, get(values, 1), c -> c <= 0);
            case gt_lt:
                return compareTo(fieldValue, get(values, 0), c -> c > 0)
                        && compareTo(fieldValue, get(values, 1), c -> c < 0);
            default:
                throw new IllegalArgumentException("unsupported operation " + op);
        }
    }

    /**
     * Whether the row meets every condition; field codes are resolved by the table.
     */
    static boolean matchesAll(EntityTable table, Map<String, Object> row, List<FieldCondition> conditions) {
        if (null == conditions) {
            return true;
        }
        for (FieldCondition condition : conditions) {
            String field = table.fieldName(condition.getCode());
            if (!matches(row.get(field), condition.getOperation(), condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A row comparator for the sort items ("asc" or "desc"); nulls sort first ascending, last descending.
     */
    static Comparator<Map<String, Object>> comparator(EntityTable table, List<FieldSort> sorts) {
        Comparator<Map<String, Object>> result = (a, b) -> 0;
        if (null == sorts) {
            return result;
        }
        for (FieldSort sort : sorts) {
            String field = table.fieldName(sort.getField());
            Comparator<Map<String, Object>> byField =
                    (a, b) -> compareValues(a.get(field), b.get(field));
            result = result.thenComparing("desc".equalsIgnoreCase(sort.getOrder()) ? byField.reversed() : byField);
        }
        return result;
    }

    private static String get(List<String> values, int index) {
        if (null == values || values.isEmpty()) {
            return null;
        }
        return values.size() > index ? values.get(index) : values.get(0);
    }

    private static boolean equal(Object fieldValue, String text) {
        if (null == fieldValue || null == text) {
            return null == fieldValue && null == text;
        }
        if (fieldValue instanceof Enum) {
            Enum<?> constant = (Enum<?>) fieldValue;
            return constant.name().equals(text) || text.equals(enumCode(constant));
        }
        Integer c = compareText(fieldValue, text);
        return null != c && c == 0;
    }

    private static boolean like(Object fieldValue, String text) {
        if (null == fieldValue || null == text) {
            return false;
        }
        String value = String.valueOf(fieldValue);
        if (text.indexOf('%') < 0) {
            return value.contains(text);
        }
        StringBuilder regex = new StringBuilder();
        for (String part : text.split("%", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private interface IntTest {
        boolean test(int c);
    }

    private static boolean compareTo(Object fieldValue, String text, IntTest test) {
        if (null == fieldValue || null == text) {
            return false;
        }
        Integer c = compareText(fieldValue, text);
        return null != c && test.test(c);
    }

    /**
     * The field value compared with the condition text read as the value's type; null when the
     * text cannot be read that way.
     */
    private static Integer compareText(Object fieldValue, String text) {
        if (fieldValue instanceof Number) {
            BigDecimal number = GeneralUtil.asBigDecimal(text);
            return null == number ? null : GeneralUtil.asBigDecimal(fieldValue).compareTo(number);
        }
        if (fieldValue instanceof Boolean) {
            try {
                Object other = TypeConverter.convert(text, Boolean.class);
                return null == other ? null : ((Boolean) fieldValue).compareTo((Boolean) other);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (TypeConverter.isTemporal(fieldValue)) {
            try {
                Long millis = TypeConverter.toEpochMillis(text);
                return null == millis ? null : TypeConverter.toEpochMillis(fieldValue).compareTo(millis);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return String.valueOf(fieldValue).compareTo(text);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (null == a || null == b) {
            return null == a ? (null == b ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return GeneralUtil.asBigDecimal(a).compareTo(GeneralUtil.asBigDecimal(b));
        }
        if (TypeConverter.isTemporal(a) && TypeConverter.isTemporal(b)) {
            return TypeConverter.toEpochMillis(a).compareTo(TypeConverter.toEpochMillis(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static String enumCode(Enum<?> constant) {
        for (String accessor : new String[]{"code", "getCode", "getValue"}) {
            try {
                return String.valueOf(constant.getDeclaringClass().getMethod(accessor).invoke(constant));
            } catch (NoSuchMethodException ignored) {
                // try the next accessor
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    private ConditionMatcher() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
