/*
 * Converts between a field's Java type and a column: the SQL type for CREATE TABLE, reading a
 * cursor cell, and writing to ContentValues.
 */
package tiny.lib.sorm;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps a field's Java type to a column: its SQL type, and how values are read and written.
 */
public interface ColumnType {
	String sqlType(Class<?> fieldType);

	Object read(Cursor cursor, int index, Class<?> fieldType);

	void write(ContentValues values, String column, Object value);
}
