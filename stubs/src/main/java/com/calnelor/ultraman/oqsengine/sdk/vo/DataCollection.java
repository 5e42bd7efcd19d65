// Stand-in for the maker's OQS SDK DataCollection (a marker: nothing here reads it).
package com.calnelor.ultraman.oqsengine.sdk.vo;

public class DataCollection<T> {
}
