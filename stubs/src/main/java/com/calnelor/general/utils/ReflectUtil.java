// Stand-in for the maker's general-utils ReflectUtil: lenient property access and method calls (called members only).
package com.calnelor.general.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReflectUtil {

    private static final Logger log = LoggerFactory.getLogger(ReflectUtil.class);

    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * A property of a bean (getter, else field) or an entry of a Map; null when there is none.
     */
    public static Object getProperty(Object bean, String name) {
        if (null == bean || null == name || name.isEmpty()) {
            return null;
        }
        if (bean instanceof Map) {
            return ((Map<?, ?>) bean).get(name);
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[]{"get" + suffix, "is" + suffix}) {
            try {
                Method method = bean.getClass().getMethod(getter);
                if (!Modifier.isStatic(method.getModifiers()) && method.getReturnType() != void.class) {
                    return call(bean, method, new Object[0]);
                }
            } catch (NoSuchMethodException ignored) {
                // try the next form
            }
        }
        Field field = getAllDeclareFieldByCache(bean.getClass(), name);
        if (null == field || Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(bean);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.debug("cannot read field {} of {}", name, bean.getClass().getName(), e);
            return null;
        }
    }

    /**
     * Calls the public method of that name whose parameters accept the arguments (converting
     * strings and numbers to the parameter types when needed). Returns the method's result, or
     * null when the object has no such method.
     */
    public static Object invoke(Object obj, String methodName, Object... args) {
        if (null == obj || null == methodName) {
            return null;
        }
        Object[] arguments = null == args ? new Object[0] : args;
        Method fallback = null;
        for (Method method : obj.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != arguments.length) {
                continue;
            }
            if (accepts(method.getParameterTypes(), arguments)) {
                return call(obj, method, arguments);
            }
            if (null == fallback) {
                fallback = method;
            }
        }
        if (null == fallback) {
            log.debug("{} has no method {} for {} argument(s)", obj.getClass().getName(), methodName, arguments.length);
            return null;
        }
        Class<?>[] types = fallback.getParameterTypes();
        Object[] converted = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            if (null == arguments[i] && types[i].isPrimitive()) {
                log.debug("null argument for primitive parameter of {}.{}", obj.getClass().getName(), methodName);
                return null;
            }
            converted[i] = TypeConverter.convert(arguments[i], types[i]);
        }
        return call(obj, fallback, converted);
    }

    /**
     * The field of that name declared by the class or one of its superclasses; null when there is none.
     */
    public static Field getAllDeclareFieldByCache(Class<?> clz, String fieldName) {
        if (null == clz || null == fieldName) {
            return null;
        }
        return FIELD_CACHE.computeIfAbsent(clz, ReflectUtil::collectFields).get(fieldName);
    }

    private static Map<String, Field> collectFields(Class<?> clz) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = clz; null != c && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                fields.putIfAbsent(field.getName(), field);
            }
        }
        return Collections.unmodifiableMap(fields);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (null == args[i]) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!TypeConverter.box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }


    private static Object call(Object obj, Method method, Object[] args) {
        try {
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot call " + method, e);
        }
    }

    private ReflectUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
