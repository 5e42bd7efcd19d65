// Stand-in for the maker's OQS SDK Conditions: the field conditions of a query request (all must hold).
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Conditions {

    private List<FieldCondition> fields = new ArrayList<>();
}
