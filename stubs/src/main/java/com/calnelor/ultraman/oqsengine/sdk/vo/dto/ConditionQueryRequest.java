// Stand-in for the maker's OQS SDK ConditionQueryRequest: conditions, sort and paging of an entity query.
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConditionQueryRequest {

    /** 1-based page number; null for no paging */
    private Integer pageNo;

    /** rows per page; null for no paging */
    private Integer pageSize;

    private Conditions conditions = new Conditions();

    private List<FieldSort> sort = new ArrayList<>();
}
