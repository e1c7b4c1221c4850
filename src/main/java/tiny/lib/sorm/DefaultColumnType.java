/*
 * Default ColumnType for columns. sqlType, read and write must agree on the same grouping of
 * types, so a type moved to another group in one method must move in all three.
 */
package tiny.lib.sorm;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Numbers and booleans (as 0/1) are INTEGER or REAL, byte arrays BLOB, anything else TEXT.
 */
public class DefaultColumnType implements ColumnType {

	@Override
	public String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class)
			return "INTEGER";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class)
			return "REAL";
		if (t == byte[].class)
			return "BLOB";
		return "TEXT";
	}

	@Override
	public Object read(Cursor c, int i, Class<?> t) {
		// A NULL cell gives null for every type; readFrom then leaves a primitive field unchanged.
		if (c.isNull(i))
			return null;
		if (t == int.class || t == Integer.class)
			return c.getInt(i);
		if (t == long.class || t == Long.class)
			return c.getLong(i);
		if (t == short.class || t == Short.class)
			return c.getShort(i);
		// Bytes are read as an int and cast, so a stored 300 comes back as 44.
		if (t == byte.class || t == Byte.class)
			return (byte) c.getInt(i);
		// Any nonzero value reads as true, including 2.
		if (t == boolean.class || t == Boolean.class)
			return c.getInt(i) != 0;
		if (t == float.class || t == Float.class)
			return c.getFloat(i);
		if (t == double.class || t == Double.class)
			return c.getDouble(i);
		if (t == byte[].class)
			return c.getBlob(i);
		return c.getString(i);
	}

	@Override
	public void write(ContentValues v, String column, Object value) {
		// Booleans are written as 1 or 0 to match read, and a Float widens to double, so 1.5f is
		// stored as 1.5.
		if (value == null)
			v.putNull(column);
		else if (value instanceof Boolean)
			v.put(column, (Boolean) value ? 1 : 0);
		else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			v.put(column, ((Number) value).intValue());
		else if (value instanceof Long)
			v.put(column, (Long) value);
		else if (value instanceof Float || value instanceof Double)
			v.put(column, ((Number) value).doubleValue());
		else if (value instanceof byte[])
			v.put(column, (byte[]) value);
		else
			v.put(column, value.toString());
	}
}
