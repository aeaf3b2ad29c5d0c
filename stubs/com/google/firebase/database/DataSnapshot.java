/*
 * Maps a node only through one-argument setters, converting top-level numbers to long, int or
 * double; the real client also fills public fields and maps nested values.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for the Realtime Database's DataSnapshot: the value of one node, mapped onto a class
 * by its properties.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Map)) throw new DatabaseException("Can't convert " + value + " to " + type.getName(), null);
        try {
            T result = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                        method.invoke(result, convert(entry.getValue(), method.getParameterTypes()[0]));
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert to " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) return value;
        Number number = (Number) value;
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == double.class || type == Double.class) return number.doubleValue();
        return value;
    }
}
