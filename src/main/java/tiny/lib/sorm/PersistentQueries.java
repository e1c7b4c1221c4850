/*
 * Static helpers that query the table mapped from a PersistentDbObject class and turn cursor rows
 * into model objects. Most helpers take a Database that may be null and then use
 * DatabaseProvider.getDatabase(). fill and fillOrdered move the cursor to the offset and build one
 * instance per row with the ObjectFactory instantiator and readFrom, closing the cursor in
 * finally. fillWhere joins WhereClause pieces before calling fill, and findAll wraps fill.
 * QueryBuilder stores selection, ordering and paging state, then reads eagerly through fillOrdered
 * and first, or lazily through WindowedList over an open cursor.
 */
package tiny.lib.sorm;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import tiny.lib.log.AppLog;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.utils.collections.ArrayObjectList;
import tiny.lib.misc.utils.collections.ObjectList;
import tiny.lib.sorm.cursor.CloseableList;
import tiny.lib.sorm.cursor.CursorList;
import tiny.lib.sorm.cursor.ObjectCursor;
import tiny.lib.sorm.cursor.ObjectFactory;
import tiny.lib.misc.utils.query.ResultList;

public class PersistentQueries {

    /**
     * Counts the rows in the class's table that match whereClause; a null db means the provider's
     * default database.
     */
    public static int count(Class<?> clazz, Database db, String whereClause, String... args) {
        Database d = db == null ? DatabaseProvider.getDatabase() : db;
        return d.count(PersistentDbObject.tableName(clazz), whereClause, args);
    }

    /**
     * Deletes the matching rows and returns their number.
     */
    public static int delete(Class<?> clazz, Database db, String whereClause, String... args) {
        Database d = db == null ? DatabaseProvider.getDatabase() : db;
        return d.delete(PersistentDbObject.tableName(clazz), whereClause, args);
    }

    public static String tableName(Class<? extends PersistentDbObject> clazz) {
        return PersistentDbObject.tableName(clazz);
    }

    public static <T extends PersistentDbObject> QueryBuilder<T> query(Class<T> klass) {
        return new QueryBuilder<T>(klass);
    }

    /**
     * Reads up to limit rows from offset into a new list with no filter; the row count that fill
     * returns is dropped.
     */
    public static <T extends PersistentDbObject> ArrayList<T> findAll(Class<T> clazz, Database db, int offset, int limit, String orderBy, String where, String... args) {
        ArrayList<T> res = new ArrayList<T>();
        fill(clazz, db, res, offset, limit, orderBy, null, where, args);
        return res;
    }

    /**
     * Builds one condition from the clauses: each non-empty clause is wrapped in parentheses and
     * joined with AND, and its args are appended in order. Clauses "a = ?" and "b > ?" with args 1
     * and 2 give "(a = ?) AND (b > ?)" with args [1, 2]. Clauses with empty text add no args.
     * Returns fill's total row count.
     */
    public static <T extends PersistentDbObject> int fillWhere(Class<T> clazz, Database db, ArrayList<T> dst, int offset, int limit, String orderBy, Filter<T> filter, ArrayList<WhereClause> where) {
        StringBuilder cond = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        if (where != null) {
            for (WhereClause cl : where) {
                String c = cl.getClause();
                if (!StringUtils.isEmpty(c)) {
                    if (cond.length() > 0) cond.append(" AND ");
                    cond.append("(").append(c).append(")");
                    Collections.addAll(args, cl.getArgs());
                }
            }
        }
        // With no usable clause, both where and args become null, so the query is unfiltered.
        String joinedWhere = cond.length() > 0 ? cond.toString() : null;
        String[] joinedArgs = cond.length() > 0 ? new String[args.size()] : null;
        if (joinedArgs != null) args.toArray(joinedArgs);
        return fill(clazz, db, dst, offset, limit, orderBy, filter, joinedWhere, joinedArgs);
    }

    /**
     * Appends up to limit objects, starting at row offset, to dst and returns the cursor's total
     * row count, not the number added. limit counts rows read, not rows the filter accepts: offset
     * 2 and limit 3 read rows 2, 3 and 4, and fewer may be added if the filter rejects some.
     */
    public static <T extends PersistentDbObject> int fill(Class<T> clazz, Database db, ArrayList<T> dst, int offset, int limit, String orderBy, Filter<T> filter, String where, String... args) {
        Database d = db == null ? DatabaseProvider.getDatabase() : db;
        Cursor c = d.query(PersistentDbObject.tableName(clazz), null, where, args, orderBy);
        int rowCount = c.getCount();

        // Capacity estimate: with 10 rows, offset 4 and limit 3, max is min(6, 3) = 3. When offset
        // is past the end, max is not positive and no capacity is reserved.
        int max = rowCount - offset;
        if (max > limit) max = limit;
        if (max > 0) dst.ensureCapacity(max);

        try {
            // moveToPosition fails when offset is at or beyond the row count, which leaves dst
            // unchanged.
            if (c.moveToPosition(offset)) {
                // Column positions are resolved once per cursor and reused for every row.
                PersistentDbObject.ColumnIndex i = PersistentDbObject.columnIndex(clazz, c);
                ObjectFactory.Instantiator factory = ObjectFactory.instantiator(clazz);
                while (true) {
                    T obj = (T) factory.create();
                    obj.readFrom(c, i);
                    if (filter == null || filter.accept(obj)) dst.add(obj);
                    // a negative limit reads every remaining row
                    int nextlimit = limit;
                    // Decrements the remaining count; when it reaches zero the loop stops before
                    // moving the cursor again.
                    if (nextlimit >= 0) {
                        nextlimit--;
                        if (nextlimit <= 0) break;
                    }
                    if (!c.moveToNext()) break;
                    limit = nextlimit;
                }
            }
        } finally {
            // The cursor is closed even if create, readFrom or the filter throws.
            c.close();
        }
        return rowCount;
    }

    /**
     * Reads rows the same way as fill, but the query also takes groupBy and having, so the
     * returned count comes from the grouped result's cursor.
     */
    public static <T extends PersistentDbObject> int fillOrdered(Class<T> clazz, Database db, ArrayList<T> dst, int offset, int limit, String orderBy, Filter<T> filter, String where, String having, String groupBy, String... args) {
        Database d = db == null ? DatabaseProvider.getDatabase() : db;
        Cursor c = d.query(PersistentDbObject.tableName(clazz), null, where, args, groupBy, having, orderBy);
        int rowCount = c.getCount();

        int max = rowCount - offset;
        if (max > limit) max = limit;
        if (max > 0) dst.ensureCapacity(max);

        try {
            if (c.moveToPosition(offset)) {
                PersistentDbObject.ColumnIndex i = PersistentDbObject.columnIndex(clazz, c);
                ObjectFactory.Instantiator factory = ObjectFactory.instantiator(clazz);
                while (true) {
                    @SuppressWarnings("unchecked") T obj = (T) factory.create();

                    obj.readFrom(c, i);
                    if (filter == null || filter.accept(obj)) dst.add(obj);
                    int nextlimit = limit;
                    if (nextlimit >= 0) {
                        nextlimit--;
                        if (nextlimit <= 0) break;
                    }
                    if (!c.moveToNext()) break;
                    limit = nextlimit;
                }
            }
        } finally {
            c.close();
        }
        return rowCount;
    }

    /**
     * Reads only the single row at offset. If the filter rejects it, null is returned and later
     * rows are not examined. Also returns null when offset is past the end.
     */
    public static <T extends PersistentDbObject> T first(Class<T> clazz, Database db, int offset, String orderBy, Filter<T> filter, String where, String... args) {
        Database d = db == null ? DatabaseProvider.getDatabase() : db;
        T res = null;
        Cursor c = d.query(PersistentDbObject.tableName(clazz), null, where, args, orderBy);
        try {
            if (c.moveToPosition(offset)) {
                PersistentDbObject.ColumnIndex i = PersistentDbObject.columnIndex(clazz, c);
                T obj = (T) ObjectFactory.instantiator(clazz).create();
                obj.readFrom(c, i);
                if (filter == null || filter.accept(obj)) res = obj;
            }
        } finally {
            c.close();
        }
        return res;
    }

    /**
     * Collects query settings, with offset 0 and limit -1 (no limit) as defaults. where is the
     * only setter here; the other fields are package-visible. database is resolved lazily and kept
     * once set.
     */
    public static class QueryBuilder<T extends PersistentDbObject> {
        Class<T> modelClass;

        Database database;
        int offset = 0, limit = -1;
        String orderBy;
        String[] columns;
        String selection;
        String[] selectionArgs;
        String groupBy;


        QueryBuilder(Class<T> modelClass) {
            this.modelClass = modelClass;
        }

        /**
         * Logs the error and returns null when the table lookup or the query throws. The cursor is
         * left open for the caller.
         */
        public Cursor openCursor() {
            Cursor c = null;
            try {
                String table = PersistentDbObject.tableName(modelClass);
                if (database == null) database = DatabaseProvider.getDatabase();
                c = database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
            } catch (Exception e) {
                AppLog.error("POHelper", e);
            }
            return c;
        }

        /**
         * Reads rows eagerly into an ArrayObjectList through fillOrdered, with no filter and no
         * having clause. columns is not passed, so every column is read.
         */
        public ObjectList<T> toList() {
            if (database == null) database = DatabaseProvider.getDatabase();
            ArrayObjectList<T> res = new ArrayObjectList<T>();
            fillOrdered(modelClass, database, res, offset, limit, orderBy, null, selection, null, groupBy, selectionArgs);
            return res;
        }

        /**
         * Rows are built only when items are fetched, and the list holds the open cursor from
         * openCursor.
         */
        public CloseableList<T> asList() {
            return new WindowedList(openCursor(), offset, limit);
        }

        /**
         * Every matching row, read as toList does.
         */
        public ResultList<T> results() {
            if (database == null) database = DatabaseProvider.getDatabase();
            ResultList<T> res = new ResultList<T>();
            fillOrdered(modelClass, database, res, offset, limit, orderBy, null, selection, null, groupBy, selectionArgs);
            return res;
        }

        /**
         * Delegates to the static first, which resolves a null database itself; groupBy and
         * columns are not applied here.
         */
        public T first() {
            return PersistentQueries.first(modelClass, database, offset, orderBy, null, selection, selectionArgs);
        }


        /**
         * Exposes the cursor rows shifted by offset and capped at limit, reading each one through
         * CursorAdapter.
         */
        public class WindowedList extends CursorList<T> {

            private final int offset;
            private final int limit;

            @Override
            protected T fetchItem(int index) {
                return itemAt(index);
            }

            public WindowedList(Cursor cursor, int offset, int limit) {
                super(new CursorAdapter(cursor));
                this.offset = offset;
                this.limit = limit;
            }

            /**
             * Calls the superclass fetchItem rather than this class's override, which would route
             * back here. Index 0 maps to cursor row offset.
             */
            protected T itemAt(int index) {
                return (T) super.fetchItem(offset + index);
            }

            @Override
            public int size() {
                // A limit of -1 leaves the size uncapped; otherwise the size is the smaller of the
                // underlying size and limit, so 50 and 20 give 20.
                return limit != -1 ? Math.min(super.size(), limit) : super.size();
            }
        }


        /**
         * Creates model objects from cursor rows for CursorList. The instantiator and column index
         * are taken once, at construction, from the wrapped cursor.
         */
        private class CursorAdapter implements ObjectCursor<T> {
            private final Cursor cursor;
            private final ObjectFactory.Instantiator factory;
            private final PersistentDbObject.ColumnIndex columnIndex;

            @Override
            public T newInstance(Cursor cursor) {
                return readObject(cursor);
            }

            CursorAdapter(Cursor cursor) {
                this.cursor = cursor;
                this.factory = ObjectFactory.instantiator(modelClass);
                this.columnIndex = PersistentDbObject.columnIndex(modelClass, cursor);
            }

            /**
             * Uses the column index computed for the wrapped cursor, so any cursor passed here
             * must have the same column layout.
             */
            public T readObject(Cursor cursor) {
                T m = (T) factory.create();
                m.readFrom(cursor, columnIndex);
                return m;
            }

            @Override
            public Cursor newCursor() {
                // Always hands back the same wrapped cursor rather than opening a new one.
                return cursor;
            }
        }

        /**
         * Replaces selection and its arguments. Each argument becomes its %s text, so where("id =
         * ? AND name = ?", 5, "x") gives ["5", "x"]. Returns the builder for chaining.
         */
        public QueryBuilder<T> where(String clause, Object... args) {
            selection = clause;
            args = checkArgs(args);
            if (args != null && args.length > 0) {
                selectionArgs = new String[args.length];
                int i = 0;
                for (Object arg : args) {
                    selectionArgs[i] = String.format("%s", args[i]);
                    i++;
                }
            } else {
                selectionArgs = null;
            }
            return this;
        }

        // any null argument drops all selection arguments
        private Object[] checkArgs(Object[] args) {
            if (args != null && args.length > 0) {
                for (Object arg : args) {
                    if (arg == null) {
                        args = null;
                        break;
                    }
                }
            }
            return args;
        }
    }
}
