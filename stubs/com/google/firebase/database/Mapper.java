// Stand-in for the Firebase Realtime Database client: an in-memory tree for this process.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts between application objects and the stored form: nested maps sorted by key holding
 * String, Long, Double and Boolean leaves. Empty maps are never stored.
 */
final class Mapper {
    private static final int MAX_DEPTH = 64;

    private Mapper() {
    }

    // ---- writing ----

    /** The stored form of value, with ServerValue.TIMESTAMP replaced by now; null if nothing to store. */
    static Object toStore(Object value, long now, int depth) {
        if (depth > MAX_DEPTH) throw new DatabaseException("Value nested too deeply (a cycle?)");
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return toStoredNumber((Number) value);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The timestamp placeholder becomes this process's clock at write time, unlike the
            // real service, which sets it from the server's clock.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            TreeMap<String, Object> node = new TreeMap<>(Query.KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Any key is turned into a string here, so a map with Integer or other non-string
                // keys is written, unlike the real client, which rejects maps with non-string
                // keys.
                String key = String.valueOf(e.getKey());
                if (key.isEmpty() || key.contains("/") || !Query.normalize(key).equals(key)) {
                    throw new DatabaseException("Invalid key in written map: " + key);
                }
                putIfPresent(node, key, toStore(e.getValue(), now, depth + 1));
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            TreeMap<String, Object> node = new TreeMap<>(Query.KEY_ORDER);
            int i = 0;
            for (Object item : (Collection<?>) value) putIfPresent(node, String.valueOf(i++), toStore(item, now, depth + 1));
            return node.isEmpty() ? null : node;
        }
        if (value.getClass().isArray()) throw new DatabaseException("Arrays cannot be written; use a List");
        // Enums get no special case and are read as beans: a constant with no getters or public
        // fields yields an empty map and so stores nothing, unlike the real client, which stores
        // an enum as its name.
        TreeMap<String, Object> node = new TreeMap<>(Query.KEY_ORDER);
        for (Map.Entry<String, Object> e : readProperties(value).entrySet()) {
            putIfPresent(node, e.getKey(), toStore(e.getValue(), now, depth + 1));
        }
        return node.isEmpty() ? null : node;
    }

    private static void putIfPresent(Map<String, Object> node, String key, Object value) {
        if (value != null) node.put(key, value);
    }

    private static Object toStoredNumber(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("Cannot write " + d);
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
    }

    /** Bean properties: public non-static getX()/isX() getters and public fields; nulls kept. */
    private static Map<String, Object> readProperties(Object bean) {
        // Annotations such as @Exclude and @PropertyName are not consulted here or in toBean,
        // unlike the real client, which honours them when choosing and naming properties.
        Map<String, Object> out = new TreeMap<>();
        try {
            for (Field f : bean.getClass().getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !isPlatform(f.getDeclaringClass())) {
                    out.put(f.getName(), f.get(bean));
                }
            }
            for (Method m : bean.getClass().getMethods()) {
                String name = propertyName(m);
                if (name == null) continue;
                m.setAccessible(true);
                out.put(name, m.invoke(bean));
            }
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new DatabaseException("Cannot read properties of " + bean.getClass().getName(), e);
        }
        return out;
    }

    private static String propertyName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getParameterTypes().length != 0
                || isPlatform(m.getDeclaringClass())) {
            return null;
        }
        String n = m.getName();
        Class<?> r = m.getReturnType();
        if (n.startsWith("get") && n.length() > 3 && r != void.class) return decapitalize(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    /** Getters inherited from the JDK or Android (getClass, Parcelable.getStability...) are not data. */
    private static boolean isPlatform(Class<?> c) {
        String n = c.getName();
        return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("android.");
    }

    private static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) return s;
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // ---- reading ----

    /** Plain objects: HashMap, or ArrayList for maps keyed 0..n; leaves as stored. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        List<Object> list = asList(map);
        if (list != null) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(toPlain(item));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** The map's values by index if all keys are integers 0..n (gaps as null, at most half), else null. */
    private static List<Object> asList(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer i = Query.asInt((String) key);
            if (i == null || i < 0) return null;
            max = Math.max(max, i);
        }
        if (max >= 2 * map.size()) return null;
        List<Object> out = new ArrayList<>();
        for (int i = 0; i <= max; i++) out.add(map.get(String.valueOf(i)));
        return out;
    }

    /** The stored node converted to type; throws DatabaseException if it does not fit. */
    static Object fromStore(Object node, Type type) {
        if (node == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == Object.class) return toPlain(node);
        if (raw == String.class) return expect(node, String.class, type);
        if (raw == Boolean.class || raw == boolean.class) return expect(node, Boolean.class, type);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) return toNumber(expect(node, Number.class, type), raw, type);
        if (Map.class.isAssignableFrom(raw)) {
            Map<?, ?> map = expect(node, Map.class, type);
            @SuppressWarnings("unchecked")
            Map<String, Object> out = raw.isInterface() ? new HashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), fromStore(e.getValue(), typeArgument(type, 1)));
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            List<Object> items = asList(expect(node, Map.class, type));
            if (items == null || !raw.isAssignableFrom(ArrayList.class)) throw cannotConvert(node, type);
            List<Object> out = new ArrayList<>();
            for (Object item : items) out.add(fromStore(item, typeArgument(type, 0)));
            return out;
        }
        return toBean(expect(node, Map.class, type), raw);
    }

    private static Object toBean(Map<?, ?> node, Class<?> type) {
        Object bean = newInstance(type);
        Map<String, Method> setters = new HashMap<>();
        for (Method m : type.getMethods()) {
            String n = m.getName();
            if (n.startsWith("set") && n.length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                setters.putIfAbsent(n.substring(3).toLowerCase(Locale.ROOT), m);
            }
        }
        Map<String, Field> fields = new HashMap<>();
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                fields.put(f.getName().toLowerCase(Locale.ROOT), f);
            }
        }
        try {
            for (Map.Entry<?, ?> e : node.entrySet()) {
                String key = ((String) e.getKey()).toLowerCase(Locale.ROOT);
                Method setter = setters.get(key);
                Field field = fields.get(key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, fromStore(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, fromStore(e.getValue(), field.getGenericType()));
                } // keys without a property are ignored
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DatabaseException("Cannot set properties of " + type.getName(), e);
        }
        return bean;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException(type.getName() + " has no no-argument constructor");
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("Cannot create " + type.getName(), e);
        }
    }

    private static Object toNumber(Number n, Class<?> raw, Type type) {
        boolean integral = n instanceof Long;
        if (raw == double.class || raw == Double.class) return n.doubleValue();
        if (raw == float.class || raw == Float.class) return n.floatValue();
        // A stored Double is rejected for a long or int target, since only Long counts as
        // integral, unlike the real client, which truncates an in-range double to long or int.
        if ((raw == long.class || raw == Long.class) && integral) return n.longValue();
        if ((raw == int.class || raw == Integer.class) && integral
                && n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE) {
            return n.intValue();
        }
        if (raw == Number.class) return n;
        throw cannotConvert(n, type);
    }

    private static <T> T expect(Object node, Class<T> expected, Type type) {
        if (!expected.isInstance(node)) throw cannotConvert(node, type);
        return expected.cast(node);
    }

    private static DatabaseException cannotConvert(Object node, Type type) {
        return new DatabaseException("Can't convert value of type " + node.getClass().getName() + " to " + type.getTypeName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class; // type variables and generic arrays: plain data
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) return args[index];
        }
        return Object.class;
    }
}
