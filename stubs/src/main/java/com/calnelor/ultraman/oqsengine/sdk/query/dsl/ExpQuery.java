// Stand-in for the maker's OQS SDK expression query (a marker: nothing here builds or reads one).
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

public class ExpQuery {
}
