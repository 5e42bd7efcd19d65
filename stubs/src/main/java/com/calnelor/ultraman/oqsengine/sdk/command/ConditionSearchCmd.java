// Stand-in for the maker's OQS SDK condition search command (called members only).
package com.calnelor.ultraman.oqsengine.sdk.command;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConditionSearchCmd {

    /** Command metadata; {@code code} is the entity code. */
    private Map<String, String> metaData;

    /** Conditions, sort and paging of the search. */
    private ConditionQueryRequest conditionQueryRequest;
}
