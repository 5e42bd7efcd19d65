// Stand-in for the maker's general-utils EnumValue: an enum constant's stored value.
package com.calnelor.general.utils;

public interface EnumValue<T> {

    T getValue();
}
