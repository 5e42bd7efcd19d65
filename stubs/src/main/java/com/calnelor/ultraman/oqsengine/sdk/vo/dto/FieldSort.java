// Stand-in for the maker's OQS SDK FieldSort: one sort item of a query request.
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldSort {

    /** the field's code (its lowerCamel name) */
    private String field;

    /** "asc" or "desc" */
    private String order;
}
