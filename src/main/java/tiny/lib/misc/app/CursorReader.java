/*
 * One method: read is given the cursor and the row's position and returns any object.
 */
package tiny.lib.misc.app;

import android.database.Cursor;

/**
 * Implemented by renderers of a CursorItemAdapter: builds the item of a cursor row.
 */
public interface CursorReader {
    Object read(Cursor cursor, int position);
}
