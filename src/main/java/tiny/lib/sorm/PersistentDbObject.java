/*
 * Maps a model subclass to a table by reflection. columns collects the @Column fields once per
 * class, with one shared ColumnType instance per mapping class, and tableName makes sure the table
 * exists before each read or write. readFrom fills fields from a cursor row through a ColumnIndex
 * of precomputed positions. save and delete write back through Database, with _id as the key.
 */
package tiny.lib.sorm;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Table;
import tiny.lib.sorm.cursor.ObjectFactory;

/**
 * A row of the table named by the class's @Table, keyed by the integer _id. Its @Column fields,
 * private ones included, are the other columns; a field without @Column is not stored. A null
 * Database argument means DatabaseProvider's database.
 */
public abstract class PersistentDbObject {
	public static final String _ID = "_id";

	/**
	 * 0 until the object is first saved.
	 */
	public int _id;

	/**
	 * One stored field: its column name and type mapping.
	 */
	static class ColumnInfo {
		final Field field;
		final String name;
		final Column column;
		final ColumnType type;

		ColumnInfo(Field field, Column column, ColumnType type) {
			this.field = field;
			this.column = column;
			this.type = type;
			// An empty columnName means the field's own name.
			this.name = column.columnName().length() > 0 ? column.columnName() : field.getName();
		}
	}

	/**
	 * Positions of the class's columns in one cursor; -1 where the cursor lacks the column.
	 */
	public static class ColumnIndex {
		final ColumnInfo[] columns;
		final int[] positions;
		final int idPosition;

		ColumnIndex(ColumnInfo[] columns, Cursor cursor) {
			this.columns = columns;
			positions = new int[columns.length];
			for (int i = 0; i < columns.length; i++)
				positions[i] = cursor.getColumnIndex(columns[i].name);
			idPosition = cursor.getColumnIndex(_ID);
		}
	}

	/**
	 * Both maps are shared by all classes and are only used under the class lock, through columns.
	 */
	private static final Map<Class<?>, ColumnInfo[]> columnsByClass = new HashMap<Class<?>, ColumnInfo[]>();
	private static final Map<Class<?>, ColumnType> columnTypes = new HashMap<Class<?>, ColumnType>();

	/**
	 * The stored fields of the class, those of its superclasses first.
	 */
	static synchronized ColumnInfo[] columns(Class<?> clazz) {
		ColumnInfo[] res = columnsByClass.get(clazz);
		if (res == null) {
			ArrayList<ColumnInfo> list = new ArrayList<ColumnInfo>();
			addColumns(clazz, list);
			res = list.toArray(new ColumnInfo[list.size()]);
			columnsByClass.put(clazz, res);
		}
		return res;
	}

	private static void addColumns(Class<?> clazz, ArrayList<ColumnInfo> list) {
		// Recursion stops at this class, so the _id field declared here is never scanned.
		if (clazz == null || clazz == PersistentDbObject.class)
			return;
		addColumns(clazz.getSuperclass(), list);
		for (Field f : clazz.getDeclaredFields()) {
			Column c = f.getAnnotation(Column.class);
			// persistent set to false excludes a field even though it carries @Column.
			if (c == null || !c.persistent())
				continue;
			// Needed so private fields can be read and set later.
			f.setAccessible(true);
			ColumnType type = columnTypes.get(c.type());
			if (type == null) {
				// The type class needs a no-argument constructor; the one instance made here is
				// reused for every column that names it.
				type = (ColumnType) ObjectFactory.instantiator(c.type()).create();
				columnTypes.put(c.type(), type);
			}
			list.add(new ColumnInfo(f, c, type));
		}
	}

	/**
	 * The @Table name, or the lower-case class name. The table and its indexes are created on
	 * first use.
	 */
	public static String tableName(Class<?> clazz) {
		String name = declaredTableName(clazz);
		// ensureTable returns at once for a class it has already prepared, so calling it on every
		// operation costs only a set lookup.
		DatabaseProvider.getInstance().ensureTable(clazz, name);
		return name;
	}

	static String declaredTableName(Class<?> clazz) {
		Table t = clazz.getAnnotation(Table.class);
		return t != null ? t.name() : clazz.getSimpleName().toLowerCase();
	}

	public static ColumnIndex columnIndex(Class<?> clazz, Cursor cursor) {
		return new ColumnIndex(columns(clazz), cursor);
	}

	/**
	 * Fills the fields from the cursor's current row. A NULL cell leaves a primitive field as it
	 * is.
	 */
	public void readFrom(Cursor cursor, ColumnIndex index) {
		if (index.idPosition >= 0)
			_id = cursor.getInt(index.idPosition);
		try {
			for (int i = 0; i < index.columns.length; i++) {
				int pos = index.positions[i];
				if (pos < 0)
					continue;
				ColumnInfo c = index.columns[i];
				Object value = c.type.read(cursor, pos, c.field.getType());
				// A null value is written to object fields but skipped for primitives, which
				// cannot hold it.
				if (value != null || !c.field.getType().isPrimitive())
					c.field.set(this, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// Runs only after every field is set.
		afterLoad();
	}

	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		try {
			for (ColumnInfo c : columns(getClass())) {
				// readOnly columns are read from rows but never written, so the row's default or
				// existing value stays.
				if (!c.column.readOnly())
					c.type.write(values, c.name, c.field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/**
	 * Copies the stored fields, all but _id, into another object of the same class.
	 */
	public void copyTo(PersistentDbObject other) {
		try {
			for (ColumnInfo c : columns(getClass()))
				c.field.set(other, c.field.get(this));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Database resolve(Database db) {
		return db == null ? DatabaseProvider.getDatabase() : db;
	}

	private String[] idArgs() {
		return new String[] { Integer.toString(_id) };
	}

	public boolean isNew() {
		// AUTOINCREMENT ids start at 1, so 0 marks an unsaved object.
		return _id <= 0;
	}

	/**
	 * Called before the fields are written.
	 */
	protected void beforeSave() {
	}

	/**
	 * Called after the fields were read from a row.
	 */
	protected void afterLoad() {
	}

	public boolean save() {
		return save(null);
	}

	/**
	 * Inserts a new object, setting its _id, or updates the row of a saved one.
	 */
	public boolean save(Database db) {
		Database d = resolve(db);
		String table = tableName(getClass());
		beforeSave();
		// beforeSave comes first, so changes it makes to fields are included.
		ContentValues values = toValues();
		if (isNew()) {
			long id = d.insert(table, values);
			if (id < 0)
				return false;
			// The long row id is narrowed to int to fit _id.
			_id = (int) id;
			return true;
		}
		// Returns false when no row has this id, for example after it was deleted.
		return d.update(table, values, _ID + " = ?", idArgs()) > 0;
	}

	public boolean delete() {
		return delete(null);
	}

	public boolean delete(Database db) {
		return resolve(db).delete(tableName(getClass()), _ID + " = ?", idArgs()) > 0;
	}

	public boolean load(int id) {
		return load(null, id);
	}

	/**
	 * Reads the row with this id into the object; false when there is none.
	 */
	public boolean load(Database db, int id) {
		Class<?> clazz = getClass();
		// Null columns selects all of them, and the cursor is closed in finally even when reading
		// fails.
		Cursor c = resolve(db).query(tableName(clazz), null, _ID + " = ?", new String[] { Integer.toString(id) }, null);
		try {
			if (!c.moveToFirst())
				return false;
			readFrom(c, columnIndex(clazz, c));
			return true;
		} finally {
			c.close();
		}
	}
}
