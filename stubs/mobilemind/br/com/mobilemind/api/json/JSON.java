// Stand-in for the br.com.mobilemind JSON mapper: converts @JsonColumn fields of a model class
// (superclasses included) to and from JSON.
package br.com.mobilemind.api.json;

import br.com.mobilemind.api.json.annotations.JsonColumn;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JSON<T> {

    private final Class<T> type;

    public JSON(Class<T> type) {
        this.type = type;
    }

    public JSONObject toJSON(T entity) {
        try {
            return write(entity, type);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** A null list gives an empty array. */
    public JSONArray toJSONArray(List<T> entities) {
        JSONArray array = new JSONArray();
        if (entities == null) {
            return array;
        }
        try {
            for (T entity : entities) {
                array.put(entity == null ? JSONObject.NULL : write(entity, type));
            }
        } catch (Exception e) {
            throw failure(e);
        }
        return array;
    }

    /** A null text gives null. */
    public T fromJSON(String json) {
        if (json == null) {
            return null;
        }
        try {
            return type.cast(read(new org.json.JSONObject(json), type));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** A null text gives an empty list; elements that are not objects are skipped. */
    public List<T> fromJSONArray(String json) {
        List<T> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        try {
            org.json.JSONArray array = new org.json.JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (item instanceof org.json.JSONObject) {
                    list.add(type.cast(read((org.json.JSONObject) item, type)));
                }
            }
        } catch (Exception e) {
            throw failure(e);
        }
        return list;
    }

    private static RuntimeException failure(Exception e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(JsonColumn.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String key(Field f) {
        String name = f.getAnnotation(JsonColumn.class).name();
        return name.isEmpty() ? f.getName() : name;
    }

    private static JSONObject write(Object entity, Class<?> type) throws Exception {
        JSONObject obj = new JSONObject();
        for (Field f : columns(type)) {
            JsonColumn col = f.getAnnotation(JsonColumn.class);
            Object value = col.useJavaBean() ? readBean(entity, f) : f.get(entity);
            obj.put(key(f), toJsonValue(value, f.getType(), col));
        }
        return obj;
    }

    private static Object readBean(Object entity, Field f) throws Exception {
        String name = f.getName();
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + cap, "is" + cap}) {
            try {
                Method m = entity.getClass().getMethod(getter);
                return m.invoke(entity);
            } catch (NoSuchMethodException ignored) {
                // try the next form, then the field
            }
        }
        return f.get(entity);
    }

    private static Object toJsonValue(Object value, Class<?> type, JsonColumn col) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (col.isComplexType()) {
            return write(value, type);
        }
        if (value instanceof Date) {
            String pattern = col.patternToDateConverter();
            return pattern.isEmpty() ? (Object) ((Date) value).getTime() : new SimpleDateFormat(pattern).format((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    private static Object read(org.json.JSONObject obj, Class<?> type) throws Exception {
        Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object entity = ctor.newInstance();
        for (Field f : columns(type)) {
            Object value = obj.opt(key(f));
            Class<?> t = f.getType();
            if (value == null) {
                continue; // missing key: keep the default
            }
            if (value == org.json.JSONObject.NULL) {
                // only nullable boxed numbers / booleans become null; anything else keeps its default
                if (Number.class.isAssignableFrom(t) || t == Boolean.class) {
                    f.set(entity, null);
                }
                continue;
            }
            Object converted = fromJsonValue(value, t, f.getAnnotation(JsonColumn.class));
            if (converted != null) {
                f.set(entity, converted);
            }
        }
        return entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJsonValue(Object value, Class<?> t, JsonColumn col) throws Exception {
        if (col.isComplexType()) {
            return value instanceof org.json.JSONObject ? read((org.json.JSONObject) value, t) : null;
        }
        String text = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        if (t == String.class) {
            return text;
        }
        if (t == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            return text.isEmpty() ? null : new SimpleDateFormat(col.patternToDateConverter()).parse(text);
        }
        if (t.isEnum()) {
            return Enum.valueOf((Class) t, text);
        }
        if (t == boolean.class || t == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.parseBoolean(text.trim());
        }
        if (t.isPrimitive() || Number.class.isAssignableFrom(t)) {
            if (!(value instanceof Number) && text.trim().isEmpty()) {
                return null;
            }
            Number n = value instanceof Number ? (Number) value : new BigDecimal(text.trim());
            if (t == int.class || t == Integer.class) {
                return n.intValue();
            }
            if (t == long.class || t == Long.class) {
                return n.longValue();
            }
            if (t == double.class || t == Double.class) {
                return n.doubleValue();
            }
            if (t == float.class || t == Float.class) {
                return n.floatValue();
            }
        }
        return value;
    }
}
