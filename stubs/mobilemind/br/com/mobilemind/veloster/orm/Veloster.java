// Stand-in for the br.com.mobilemind veloster ORM: maps one entity class to its SQLite table
// (created on first use) and runs inserts, updates, deletes, queries and transactions on it.
package br.com.mobilemind.veloster.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.mobilemind.veloster.exceptions.EntityValidatorException;
import br.com.mobilemind.veloster.orm.annotations.Column;
import br.com.mobilemind.veloster.orm.annotations.Id;
import br.com.mobilemind.veloster.orm.annotations.Table;
import br.com.mobilemind.veloster.orm.model.Entity;
import br.com.mobilemind.veloster.orm.model.EntityLazy;
import br.com.mobilemind.veloster.orm.validator.NotNull;
import br.com.mobilemind.veloster.sql.VelosterDroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Veloster<T> {

    /** The body of a transaction. */
    public interface Trans {
        void execute() throws Exception;
    }

    private final Class<T> type;
    private final String table;
    private final Map<String, Field> fields = new LinkedHashMap<>(); // field name -> @Column field
    private final String idColumn;
    private final String createSql;
    private SQLiteDatabase createdOn;

    public Veloster(Class<T> type) {
        Table t = type.getAnnotation(Table.class);
        if (t == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        this.type = type;
        this.table = t.name();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(c);
        }
        Collections.reverse(chain); // superclass fields first
        String id = null;
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(Column.class) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                fields.put(f.getName(), f);
                if (fields.size() > 1) {
                    ddl.append(", ");
                }
                ddl.append(column(f)).append(' ');
                if (f.isAnnotationPresent(Id.class)) {
                    id = column(f);
                    ddl.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    ddl.append(sqlType(f.getType()));
                }
            }
        }
        if (id == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Id field");
        }
        this.idColumn = id;
        this.createSql = ddl.append(')').toString();
    }

    public String tableName() {
        return table;
    }

    /** The @Column field of the entity named name; fails for an unknown name. */
    public Field field(String name) {
        Field f = fields.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Entity " + type.getSimpleName() + " has no column field '" + name + "'");
        }
        return f;
    }

    public static String column(Field f) {
        String name = f.getAnnotation(Column.class).name();
        return name.isEmpty() ? f.getName() : name;
    }

    /** The value stored for v: an entity's id, an enum's ordinal, a date's millis, a boolean as 1/0. */
    public static Object toSql(Object v) {
        if (v instanceof Entity) {
            return ((Entity<?>) v).getId();
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).ordinal();
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }

    private static String sqlType(Class<?> c) {
        if (c == String.class) {
            return "TEXT";
        } else if (c == Double.class || c == double.class || c == Float.class || c == float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = VelosterDroid.getDatabase();
        synchronized (this) {
            if (createdOn != db) {
                db.execSQL(createSql);
                // inside a transaction the creation could still be rolled back: check again next time
                if (!db.inTransaction()) {
                    createdOn = db;
                }
            }
        }
        return db;
    }

    public void runTrans(Trans trans) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            trans.execute();
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    public void executeNativeQuery(String sql) {
        db().execSQL(sql);
    }

    /** Runs a select; each row holds its column values as strings (SQL NULL stays null). */
    public List<Object[]> executeNativeSelect(String sql, Object[] args) {
        List<Object[]> rows = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, toArgs(args))) {
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int t = c.getType(i);
                    // numbers through Java, as Cursor.getString formats a REAL with only 6 digits
                    row[i] = t == Cursor.FIELD_TYPE_NULL ? null
                            : t == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i))
                            : t == Cursor.FIELD_TYPE_INTEGER ? String.valueOf(c.getLong(i))
                            : c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static String[] toArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = toSql(args[i]);
            s[i] = v == null ? null : v.toString();
        }
        return s;
    }

    public void persist(T entity) {
        validate(entity);
        long id = db().insertOrThrow(table, null, values(entity, false));
        ((Entity<?>) entity).setId(id);
    }

    public void merge(T entity) {
        validate(entity);
        db().update(table, values(entity, true), idColumn + " = ?", new String[]{String.valueOf(((Entity<?>) entity).getId())});
    }

    public void remove(T entity) {
        delete(idColumn + " = ?", new String[]{String.valueOf(((Entity<?>) entity).getId())});
    }

    public void delete(String where, String[] args) {
        db().delete(table, where, args);
    }

    public T load(Long id) {
        if (id == null) {
            return null;
        }
        List<T> l = query(idColumn + " = ?", new String[]{id.toString()}, null, "1");
        return l.isEmpty() ? null : l.get(0);
    }

    public List<T> list() {
        return query(null, null, null, null);
    }

    public List<T> query(String where, String[] args, String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        try (Cursor c = db().query(table, null, where, args, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                result.add(read(c));
            }
        }
        return result;
    }

    private void validate(T entity) {
        List<String> messages = new ArrayList<>();
        for (Field f : fields.values()) {
            NotNull nn = f.getAnnotation(NotNull.class);
            if (nn != null && get(f, entity) == null) {
                messages.add(nn.message());
            }
        }
        if (!messages.isEmpty()) {
            throw new EntityValidatorException(messages);
        }
    }

    /** On update, a reference to an entity that was never saved (id 0) leaves the stored link as it is. */
    private ContentValues values(T entity, boolean update) {
        ContentValues cv = new ContentValues();
        for (Field f : fields.values()) {
            String col = column(f);
            Object raw = get(f, entity);
            if (col.equals(idColumn) || update && raw instanceof Entity && Long.valueOf(0).equals(((Entity<?>) raw).getId())) {
                continue;
            }
            Object v = toSql(raw);
            if (v == null) {
                cv.putNull(col);
            } else if (v instanceof Double || v instanceof Float) {
                cv.put(col, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                cv.put(col, ((Number) v).longValue());
            } else {
                cv.put(col, v.toString());
            }
        }
        return cv;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o); // the field itself, not the getter, so lazy fields are not loaded
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + c.getName() + " with its no-arg constructor", e);
        }
    }

    /** Builds an entity from the current row; a NULL column reads as null into a boxed number, else leaves the constructor's value. */
    private T read(Cursor c) {
        T entity = type.cast(newInstance(type));
        for (Field f : fields.values()) {
            int i = c.getColumnIndex(column(f));
            if (i < 0 || c.isNull(i) && !Number.class.isAssignableFrom(f.getType())) {
                continue;
            }
            Class<?> t = f.getType();
            Object v;
            if (c.isNull(i)) {
                v = null;
            } else if (t == String.class) {
                v = c.getString(i);
            } else if (t == Long.class || t == long.class) {
                v = c.getLong(i);
            } else if (t == Integer.class || t == int.class) {
                v = c.getInt(i);
            } else if (t == Double.class || t == double.class) {
                v = c.getDouble(i);
            } else if (t == Float.class || t == float.class) {
                v = c.getFloat(i);
            } else if (t == Boolean.class || t == boolean.class) {
                v = c.getLong(i) != 0;
            } else if (t == Date.class) {
                v = new Date(c.getLong(i));
            } else if (t.isEnum()) {
                v = t.getEnumConstants()[c.getInt(i)];
            } else if (t.isAnnotationPresent(Table.class)) {
                long id = c.getLong(i);
                if (id == 0) {
                    continue;
                }
                Object ref = newInstance(t); // holds only the id until lazy(field) loads it
                ((Entity<?>) ref).setId(id);
                if (entity instanceof EntityLazy) {
                    ((EntityLazy<?>) entity).markLazy(f.getName(), ref);
                }
                v = ref;
            } else {
                throw new IllegalStateException("Unsupported column type " + t.getName() + " of " + f);
            }
            try {
                f.set(entity, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return entity;
    }
}
