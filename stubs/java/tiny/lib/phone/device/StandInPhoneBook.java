/*
 * Keeps every table in an in-memory SQLite database, so all rows vanish with the process, unlike
 * the real call log, SMS and contacts providers, which store theirs on the device.
 */
package tiny.lib.phone.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * STAND-IN for the stand-in phone's call log, SMS store and contacts (the providers call_log, sms
 * and com.android.contacts, which the host registers): one SQLite table per first path segment
 * (calls, sms, data, groups, phone_lookup), the columns the app reads. data/phones answers the phone
 * rows of data, groups_summary the groups with their member rows counted. The phone lookup answers
 * the contacts whose number matches the one in the URI's path.
 */
public class StandInPhoneBook extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name, is_read INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address, date INTEGER, type INTEGER, read INTEGER, body, thread_id INTEGER, status INTEGER, subject)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup, mimetype, display_name, data1, data2 INTEGER, data3)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, system_id, title, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE phone_lookup (lookup, display_name, number, type INTEGER, label)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("groups_summary".equals(table(uri)))
            return db.query("(SELECT *, (SELECT COUNT(*) FROM data WHERE mimetype = ? AND data1 = groups._id) AS summ_count FROM groups)",
                    projection, selection, DatabaseUtils.appendSelectionArgs(new String[] { GroupMembership.CONTENT_ITEM_TYPE }, args != null ? args : new String[0]), null, null, order);
        if (uri.getPathSegments().size() > 1 && "phones".equals(uri.getPathSegments().get(1)))
            return db.query("data", projection, DatabaseUtils.concatenateWhere(selection, "mimetype = ?"),
                    DatabaseUtils.appendSelectionArgs(args, new String[] { Phone.CONTENT_ITEM_TYPE }), null, null, order);
        if (!"phone_lookup".equals(table(uri)))
            return db.query(table(uri), projection, selection, args, null, null, order);
        // the contacts whose number is the one asked, compared as the phone compares numbers
        final ArrayList<String> rows = new ArrayList<String>();
        final Cursor all = db.query("phone_lookup", new String[] { "rowid", "number" }, null, null, null, null, null);
        while (all.moveToNext())
            if (PhoneNumberUtils.compare(all.getString(1), uri.getLastPathSegment()))
                rows.add(all.getString(0));
        all.close();
        return db.query("phone_lookup", projection, "rowid IN (" + TextUtils.join(",", Collections.nCopies(rows.size(), "?")) + ")",
                rows.toArray(new String[rows.size()]), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, updates and deletes here never notify the ContentResolver, so registered
        // observers are not called, unlike the real providers.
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
        // Always null, while the real contacts and call log providers return MIME types.
        return null;
    }

    public int count(String table) {
        return (int) DatabaseUtils.queryNumEntries(db, table);
    }
}
