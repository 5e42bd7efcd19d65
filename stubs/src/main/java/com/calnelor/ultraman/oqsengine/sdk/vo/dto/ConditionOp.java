// Stand-in for the maker's OQS SDK ConditionOp: the operators of a field condition.
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

public enum ConditionOp {
    /** equal to the value */
    eq,
    /** not equal to the value */
    ne,
    /** contains the value */
    like,
    /** does not contain the value */
    nil,
    /** greater than the value */
    gt,
    /** greater than or equal to the value */
    ge,
    /** less than the value */
    lt,
    /** less than or equal to the value */
    le,
    /** equal to one of the values */
    in,
    /** equal to none of the values */
    ni,
    /** first value &lt;= field &lt;= second value */
    ge_le,
    /** first value &lt;= field &lt; second value */
    ge_lt,
    /** first value &lt; field &lt;= second value */
    gt_le,
    /** first value &lt; field &lt; second value */
    gt_lt
}
