// Stand-in for the maker's OQS SDK Page: one page of query results.
package com.calnelor.ultraman.oqsengine.sdk.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Page<T> {

    private List<T> rows;

    private Summary summary;

    /** rows per page */
    private long size;

    /** 1-based page number */
    private long current;
}
