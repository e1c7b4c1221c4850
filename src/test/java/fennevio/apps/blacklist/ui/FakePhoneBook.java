package fennevio.apps.blacklist.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's call log, SMS store and contacts for a test: one SQLite table per first path
 * segment (calls, sms, data for phones, groups_summary, phone_lookup), the columns the app reads.
 */
public class FakePhoneBook extends ContentProvider {
    private SQLiteDatabase db;

    public static FakePhoneBook install() {
        FakePhoneBook phone = Robolectric.setupContentProvider(FakePhoneBook.class, "call_log");
        ShadowContentResolver.registerProviderInternal("sms", phone);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", phone);
        return phone;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name, is_read INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address, date INTEGER, type INTEGER, read INTEGER, body)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name, data1, data2 INTEGER, data3)");
        db.execSQL("CREATE TABLE groups_summary (_id INTEGER PRIMARY KEY, system_id, title, summ_count INTEGER, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE phone_lookup (lookup, display_name, number, type INTEGER, label)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public int count(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(db, table);
    }
}
