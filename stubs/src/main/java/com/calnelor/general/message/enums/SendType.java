// Stand-in for the maker's message library send types (called members only).
package com.calnelor.general.message.enums;

public enum SendType {
    Email
}
