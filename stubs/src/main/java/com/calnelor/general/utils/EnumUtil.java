// Stand-in for the maker's general-utils EnumUtil: enum constant lookups (called members only).
package com.calnelor.general.utils;

import java.lang.reflect.Method;
import java.util.Objects;

public final class EnumUtil {

    /**
     * The constant of an EnumValue enum whose getValue() equals the value (compared as text); null when none.
     */
    public static <E extends Enum<E>> E fromValue(Class<E> enumClass, Object value) {
        if (null == enumClass || null == value) {
            return null;
        }
        String text = String.valueOf(value);
        for (E constant : enumClass.getEnumConstants()) {
            if (constant instanceof EnumValue
                    && Objects.equals(text, GeneralUtil.asString(((EnumValue<?>) constant).getValue()))) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The constant whose code() (or getCode()) equals the code (compared as text); null when none.
     */
    public static <E extends Enum<E>> E fromCode(Class<E> enumClass, Object code) {
        if (null == enumClass || null == code) {
            return null;
        }
        Method accessor = codeAccessor(enumClass);
        if (null == accessor) {
            return null;
        }
        String text = String.valueOf(code);
        for (E constant : enumClass.getEnumConstants()) {
            try {
                if (Objects.equals(text, GeneralUtil.asString(accessor.invoke(constant)))) {
                    return constant;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read the code of " + constant, e);
            }
        }
        return null;
    }

    private static Method codeAccessor(Class<?> enumClass) {
        for (String name : new String[]{"code", "getCode"}) {
            try {
                Method method = enumClass.getMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // try the next name
            }
        }
        return null;
    }

    private EnumUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
