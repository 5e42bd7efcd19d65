// Stand-in for the maker's OQS entity class metadata (a marker: nothing here reads its members).
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

public interface IEntityClass {
}
