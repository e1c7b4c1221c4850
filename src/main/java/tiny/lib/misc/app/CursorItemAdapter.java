/*
 * Reads every cursor row into a list once, in the constructor, and hands that list to
 * ItemListAdapter; later changes to the cursor aren't seen.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An ItemListAdapter over the rows of a cursor; the renderer, a CursorReader, builds each item.
 */
public class CursorItemAdapter<T> extends ItemListAdapter<T> {

    public CursorItemAdapter(Context context, Cursor cursor, int mode, ItemRenderer<T> renderer) {
        // The renderer must also implement CursorReader, or this cast throws ClassCastException.
        super(context, CursorItemAdapter.<T>read(cursor, (CursorReader) renderer), mode, renderer);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> read(Cursor cursor, CursorReader reader) {
        final List<T> items = new ArrayList<T>();
        // A null cursor yields an empty list.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++)
            items.add((T) reader.read(cursor, i));
        return items;
    }
}
