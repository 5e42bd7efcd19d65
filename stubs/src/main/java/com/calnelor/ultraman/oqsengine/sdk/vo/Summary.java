// Stand-in for the maker's OQS SDK Summary: the totals of a page query.
package com.calnelor.ultraman.oqsengine.sdk.vo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Summary {

    /** rows matching the query over all pages */
    private long total;
}
