// Stand-in for the maker's OQS SDK FieldCondition: one field's condition in a query request.
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldCondition {

    /** the field's code (its lowerCamel name) */
    private String code;

    private ConditionOp operation;

    /** the values as text */
    private List<String> value;
}
