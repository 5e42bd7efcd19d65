// Stand-in for the maker's OQS SDK RequestBuilder: builds a ConditionQueryRequest fluently.
package com.calnelor.ultraman.oqsengine.sdk.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RequestBuilder {

    private final List<FieldCondition> fields = new ArrayList<>();

    private final List<FieldSort> sorts = new ArrayList<>();

    private Integer pageNo;

    private Integer pageSize;

    /**
     * Adds a condition on the field. Values may be single values, arrays or collections (they are
     * flattened); each is kept as text (dates as epoch millis, enums by name, null as null).
     */
    public RequestBuilder field(String code, ConditionOp op, Object... values) {
        List<String> texts = new ArrayList<>();
        if (null == values) {
            texts.add(null);
        } else {
            for (Object value : values) {
                flatten(value, texts);
            }
        }
        fields.add(new FieldCondition(code, op, texts));
        return this;
    }

    public RequestBuilder pageNo(Integer pageNo) {
        this.pageNo = pageNo;
        return this;
    }

    public RequestBuilder pageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Adds a sort item; order is "asc" or "desc".
     */
    public RequestBuilder sort(String field, String order) {
        sorts.add(new FieldSort(field, order));
        return this;
    }

    /**
     * A new request holding copies of the conditions and sort items added so far.
     */
    public ConditionQueryRequest build() {
        List<FieldCondition> copies = new ArrayList<>();
        for (FieldCondition field : fields) {
            copies.add(new FieldCondition(field.getCode(), field.getOperation(), new ArrayList<>(field.getValue())));
        }
        List<FieldSort> sortCopies = new ArrayList<>();
        for (FieldSort sort : sorts) {
            sortCopies.add(new FieldSort(sort.getField(), sort.getOrder()));
        }
        return new ConditionQueryRequest(pageNo, pageSize, new Conditions(copies), sortCopies);
    }

    private static void flatten(Object value, List<String> texts) {
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                flatten(item, texts);
            }
        } else if (null != value && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                flatten(Array.get(value, i), texts);
            }
        } else if (value instanceof Date) {
            texts.add(String.valueOf(((Date) value).getTime()));
        } else if (value instanceof Enum) {
            texts.add(((Enum<?>) value).name());
        } else {
            texts.add(null == value ? null : String.valueOf(value));
        }
    }
}
