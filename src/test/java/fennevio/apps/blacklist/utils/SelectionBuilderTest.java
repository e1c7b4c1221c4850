/*
 * Rebuilds the log screens' filter selections with SelectionBuilder and checks both their SQL text
 * and the rows they pick from an in-memory table. logFilter is a bit mask: bit 2 keeps type 0 and
 * bit 1 keeps type 1, so 3 keeps both and 0 keeps neither.
 */
package fennevio.apps.blacklist.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The selections built the way the log screens build them, run on a small log table that holds a
 * call and a message of list "a" and a call of list "b's".
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

    /** As LogFragment.buildFilter. */
    private static String filter(String reason, int logFilter) {
        SelectionBuilder b = new SelectionBuilder();
        if (reason != null)
            b.equal("reasonList", reason).and();
        b.beginGroup();
        // A kept type is joined by OR and an excluded one by AND; the builder is expected to drop
        // connectors with nothing on one side, as the text "(type = 0 OR type = 1)" for
        // filter("a", 3) shows.
        if ((logFilter & 2) != 0)
            b.or().equal("type", 0).or();
        else
            b.and().notEqual("type", 0).and();
        if ((logFilter & 1) != 0)
            b.equal("type", 1).or();
        else
            b.notEqual("type", 1).and();
        b.endGroup();
        return b.build().selection;
    }

    /** As LogFragment.buildListFilter. */
    private static String listFilter(String listName, int logFilter) {
        SelectionBuilder b = new SelectionBuilder();
        if (listName != null)
            b.equal("reasonList", listName).and().beginGroup();
        if ((logFilter & 2) != 0)
            b.equal("type", 0);
        else
            b.and().notEqual("type", 0);
        if ((logFilter & 1) != 0)
            b.or().equal("type", 1);
        else
            b.and().notEqual("type", 1);
        b.endGroup();
        return b.build().selection;
    }

    @Test
    public void logFiltersSelectTheRowsTheyName() {
        assertEquals("reasonList = 'a' AND (type = 0 OR type = 1)", filter("a", 3));
        assertEquals("type = 0 OR type = 1", listFilter(null, 3));

        // Passing null to create gives an in-memory database that is gone after close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE log (reasonList TEXT, type INTEGER)");
        // The doubled quote stores b's, so filter("b's", 3) finding one row shows that the builder
        // escapes quotes inside values.
        db.execSQL("INSERT INTO log VALUES ('a', 0), ('a', 1), ('b''s', 0)");

        assertEquals(2, count(db, filter("a", 3)));
        assertEquals(1, count(db, filter("a", 2)));
        assertEquals(1, count(db, filter("a", 1)));
        // Mask 0 gives type <> 0 AND type <> 1, which no row meets.
        assertEquals(0, count(db, filter("a", 0)));
        assertEquals(2, count(db, filter(null, 2)));
        assertEquals(1, count(db, filter("b's", 3)));
        assertEquals(3, count(db, listFilter(null, 3)));
        // List b's with mask 2 keeps only its type 0 call.
        assertEquals(1, count(db, listFilter("b's", 2)));
        assertEquals(1, count(db, listFilter("a", 1)));
        db.close();
    }

    private static int count(SQLiteDatabase db, String selection) {
        Cursor c = db.query("log", null, selection, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
