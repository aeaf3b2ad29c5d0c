package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realtime Database's DatabaseReference: a path into the in-memory tree. Values
 * are stored as the real client stores them (an object as the map of its properties), and every
 * listener of a path hears its value on the main thread, once when added and after each write.
 */
public class DatabaseReference {
    private static final Map<String, Object> values = new HashMap<>();
    private static final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path.isEmpty() ? name : path + "/" + name);
    }

    public void setValue(Object value) {
        List<ValueEventListener> heard;
        synchronized (values) {
            values.put(path, toStored(value));
            heard = new ArrayList<>(listeners.getOrDefault(path, new ArrayList<>()));
        }
        for (ValueEventListener listener : heard) deliver(listener);
    }

    /** Writes the value only where the path holds none yet, as the backend does for a new record. */
    public void setValueIfAbsent(Object value) {
        synchronized (values) {
            if (values.get(path) != null) return;
        }
        setValue(value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (values) {
            listeners.computeIfAbsent(path, k -> new ArrayList<>()).add(listener);
        }
        deliver(listener);
        return listener;
    }

    private void deliver(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object value;
            synchronized (values) {
                value = values.get(path);
            }
            listener.onDataChange(new DataSnapshot(value));
        });
    }

    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Map) {
            return value;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            if (getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())
                    && name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
                try {
                    properties.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), getter.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Can't read " + name, e);
                }
            }
        }
        return properties;
    }
}
