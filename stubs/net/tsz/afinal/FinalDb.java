// Stand-in for the net.tsz.afinal SQLite ORM (not served by any registry): a table per entity class over android.database.sqlite.
package net.tsz.afinal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.annotation.sqlite.Table;

public class FinalDb {

    private static final String ID = "id";

    // One instance per database file.
    private static final Map<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();

    private final SQLiteDatabase db;
    private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private FinalDb(SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized FinalDb create(Context context, String dbName) {
        String path = context.getDatabasePath(dbName).getPath();
        FinalDb finalDb = INSTANCES.get(path);
        if (finalDb == null) {
            finalDb = new FinalDb(context.getApplicationContext()
                    .openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(path, finalDb);
        }
        return finalDb;
    }

    /**
     * Unlike afinal's save, which leaves the entity's id as it is (afinal's saveBindId sets it),
     * this writes the new row id into a field named id, as an int or a long depending on the
     * field's type.
     */
    public void save(Object entity) {
        String table = checkTable(entity.getClass());
        long rowId = db.insert(table, null, toValues(entity));
        for (Field field : columns(entity.getClass())) {
            // Only a field named id is the key in this stub; afinal also takes _id or a field
            // marked with its Id annotation.
            if (ID.equals(field.getName())) {
                Class<?> type = field.getType();
                set(field, entity, type == long.class || type == Long.class
                        ? (Object) rowId : (Object) (int) rowId);
            }
        }
    }

    public void update(Object entity, String where) {
        String table = checkTable(entity.getClass());
        db.update(table, toValues(entity), where, null);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return query(clazz, where, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
        return query(clazz, where, orderBy);
    }

    public void deleteAll(Class<?> clazz) {
        db.delete(checkTable(clazz), null, null);
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        db.delete(checkTable(clazz), where, null);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    private <T> List<T> query(Class<T> clazz, String where, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(checkTable(clazz));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        List<Field> fields = columns(clazz);
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql.toString(), null);
        try {
            while (cursor.moveToNext()) {
                T entity = newInstance(clazz);
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        set(field, entity, read(cursor, index, field.getType()));
                    }
                }
                list.add(entity);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(cursor.getString(index));
        }
        return cursor.getString(index);
    }

    private static ContentValues toValues(Object entity) {
        ContentValues values = new ContentValues();
        for (Field field : columns(entity.getClass())) {
            String name = field.getName();
            if (ID.equals(name)) {
                continue;
            }
            Object value = get(field, entity);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else if (value instanceof Float) {
                values.put(name, (Float) value);
            } else {
                values.put(name, String.valueOf(value));
            }
        }
        return values;
    }

    // Creates the class's table the first time it is used.
    private String checkTable(Class<?> clazz) {
        String table = tableName(clazz);
        if (createdTables.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(table).append(" (").append(ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(clazz)) {
                if (!ID.equals(field.getName())) {
                    sql.append(", ").append(field.getName()).append(' ')
                            .append(sqlType(field.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return table;
    }

    private static String tableName(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        // Without the annotation this stub names the table after the simple class name, whereas
        // afinal uses the full class name with its dots turned into underscores.
        return table != null ? table.name() : clazz.getSimpleName();
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class
                || type == long.class || type == Long.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class
                || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == boolean.class || type == Boolean.class
                || type == String.class) {
            return "TEXT";
        }
        return null;
    }

    // Non-static, non-transient declared fields of a stored type.
    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                    || sqlType(field.getType()) == null) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
