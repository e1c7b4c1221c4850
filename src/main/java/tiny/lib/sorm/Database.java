/*
 * Thin set of query and write calls on the app's SQLite database. Each call fetches the connection
 * from its DatabaseProvider through sql() instead of holding one, and returns the platform's own
 * results.
 */
package tiny.lib.sorm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The calls made on the database. Each one goes to the provider's current connection, so a
 * Database stays usable after a backup or restore reopened the file.
 */
public class Database {
	private final DatabaseProvider provider;

	Database(DatabaseProvider provider) {
		this.provider = provider;
	}

	/**
	 * getWritableDatabase opens the file again after the helper was closed, as it is during backup
	 * or restore, so calls made afterwards reach the new file.
	 */
	private SQLiteDatabase sql() {
		return provider.openSqlite();
	}

	public Cursor query(String table, String[] columns, String where, String[] args, String orderBy) {
		// Passes null groupBy and having, so there is no grouping.
		return query(table, columns, where, args, null, null, orderBy);
	}

	public Cursor query(String table, String[] columns, String where, String[] args, String groupBy, String having, String orderBy) {
		return sql().query(table, columns, where, args, groupBy, having, orderBy);
	}

	public int count(String table, String where, String[] args) {
		// The long count from queryNumEntries is narrowed to int.
		return (int) DatabaseUtils.queryNumEntries(sql(), table, where, args);
	}

	public void execute(String statement) {
		sql().execSQL(statement);
	}

	/**
	 * @return the new row id, or -1 on failure
	 */
	public long insert(String table, ContentValues values) {
		return sql().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return sql().update(table, values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		return sql().delete(table, where, args);
	}
}
