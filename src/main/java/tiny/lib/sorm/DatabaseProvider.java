/*
 * Owns the app's single SQLite file, which a helper opens lazily. On a model class's first use,
 * ensureTable issues the CREATE TABLE and CREATE INDEX statements built from the class's
 * annotations. Backup and restore copy the raw file after closing the connection, and the
 * provider's Database forwards every call here through openSqlite.
 */
package tiny.lib.sorm;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.sorm.annotation.Column;
import tiny.lib.sorm.annotation.Index;
import tiny.lib.sorm.annotation.IndexField;
import tiny.lib.sorm.annotation.Indexes;

/**
 * The application's one database file. The table of each model class, with its indexes, is
 * created from the class's annotations the first time the class is used.
 */
public class DatabaseProvider {
	public static final String DATABASE_NAME = "data.db";
	public static final int DATABASE_VERSION = 1;

	private static DatabaseProvider instance;

	private final Context context;
	private final SQLiteOpenHelper helper;
	private final Database database = new Database(this);
	/**
	 * Classes whose table and indexes were already ensured since the file was last closed;
	 * closeFile clears it, so ensureTable checks the tables again against a restored file.
	 */
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DatabaseProvider(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are created per model class, in ensureTable.
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized DatabaseProvider getInstance() {
		// One per application: a new application opens the file of its own context.
		if (instance == null || instance.context != BackgroundExecutor.getContext())
			instance = new DatabaseProvider(BackgroundExecutor.getContext());
		return instance;
	}

	public static Database getDatabase() {
		return getInstance().database;
	}

	SQLiteDatabase openSqlite() {
		return helper.getWritableDatabase();
	}

	synchronized void ensureTable(Class<?> clazz, String table) {
		if (tables.contains(clazz))
			return;
		SQLiteDatabase db = openSqlite();
		// IF NOT EXISTS leaves an existing table unchanged, so a column added to the class later
		// is not added to it. Example: a class Rule with a String field name gives CREATE TABLE IF
		// NOT EXISTS rule (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT).
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
				.append(" (").append(PersistentDbObject._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (PersistentDbObject.ColumnInfo c : PersistentDbObject.columns(clazz)) {
			// _id is always the primary key declared above, so a field mapped to it adds no second
			// column.
			if (c.name.equals(PersistentDbObject._ID))
				continue;
			Column column = c.column;
			sql.append(", ").append(c.name).append(' ').append(c.type.sqlType(c.field.getType()));
			// sqlEscapeString quotes the text, so a default of it's becomes 'it''s'.
			if (column.defaultValue().length() > 0)
				sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(column.defaultValue()));
		}
		db.execSQL(sql.append(")").toString());

		Indexes indexes = clazz.getAnnotation(Indexes.class);
		if (indexes != null) {
			for (Index index : indexes.value()) {
				StringBuilder fields = new StringBuilder();
				// Field names are joined in order with commas, giving a column list such as (a,
				// b).
				for (IndexField f : index.fields())
					fields.append(fields.length() > 0 ? ", " : "").append(f.name());
				db.execSQL("CREATE INDEX IF NOT EXISTS " + index.name() + " ON " + table + " (" + fields + ")");
			}
		}
		// The class is marked only after every statement succeeded, so a failure lets the next
		// call try again.
		tables.add(clazz);
	}

	/**
	 * Closing the helper drops the open connection, and clearing tables makes ensureTable run
	 * again on the file that is there next.
	 */
	private synchronized File closeFile() {
		helper.close();
		tables.clear();
		return context.getDatabasePath(DATABASE_NAME);
	}

	public void backup(String path) throws IOException {
		backupStream(new FileOutputStream(path), null);
	}

	/**
	 * Writes the database file to out and closes it, so an encrypting stream writes its last
	 * block. A null buffer is allocated here.
	 */
	public synchronized void backupStream(OutputStream out, byte[] buffer) throws IOException {
		// The file is closed first, so the copy reads it with no connection open; the next
		// database call reopens it.
		File file = closeFile();
		try {
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out, buffer);
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}

	public void restore(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			restoreStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces the database file with the stream's content; the next call reopens it.
	 */
	public synchronized void restoreStream(InputStream in) throws IOException {
		File file = closeFile();
		// deleteDatabase removes the file together with its journal files before the new content
		// is written.
		context.deleteDatabase(DATABASE_NAME);
		// The databases directory may not exist yet, for example before the first open.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out, null);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		if (buffer == null)
			buffer = new byte[8192];
		int n;
		// Stops when read reports the end with -1.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
