/*
 * ContentProvider over a single SQLite table of saved searches, addressed under the contract's
 * authority. A UriMatcher sorts each URI into either the whole table or one row by numeric id,
 * every CRUD method branches on that code, and any other URI throws IllegalArgumentException.
 * Insert stamps the creation and modification times and sets count_updates to 0, while update
 * refreshes the modification time. Insert, update and delete then notify observers through the
 * ContentResolver, and query cursors watch the URI they were read from, so those notifications
 * reach them.
 */
package ru.solvetor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class SolvetorProvider extends ContentProvider {
    /**
     * Match codes returned by mUriMatcher. A URI matching neither gives NO_MATCH and makes each
     * CRUD method and getType throw.
     */
    private static final int SEARCH_HISTORY = 1;
    private static final int SEARCH_HISTORY_ID = 2;

    /**
     * A UriMatcher instance
     */
    private final UriMatcher mUriMatcher;
    /**
     * Maps each exposed column to itself. SQLiteQueryBuilder translates requested columns through
     * it, and a null projection expands to all of its entries.
     */
    private final HashMap<String, String> mSearchHistoryProjectionMap;

    /**
     * Null until onCreate runs, and every CRUD method dereferences it.
     */
    private DatabaseHelper mDatabaseHelper;

    public SolvetorProvider() {
        // The "#" wildcard matches digits only, so ".../search_history/7" gives SEARCH_HISTORY_ID
        // while ".../search_history/abc" gives NO_MATCH.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(SolvetorContract.AUTHORITY, SolvetorContract.SearchHistoryTable.TABLE_NAME, SEARCH_HISTORY);
        mUriMatcher.addURI(SolvetorContract.AUTHORITY, SolvetorContract.SearchHistoryTable.TABLE_NAME + "/#", SEARCH_HISTORY_ID);

        mSearchHistoryProjectionMap = new HashMap<>();
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable._ID, SolvetorContract.SearchHistoryTable._ID);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_QUERY, SolvetorContract.SearchHistoryTable.COLUMN_NAME_QUERY);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_PRICE_FROM, SolvetorContract.SearchHistoryTable.COLUMN_NAME_PRICE_FROM);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_PRICE_TO, SolvetorContract.SearchHistoryTable.COLUMN_NAME_PRICE_TO);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_FREE_SHIPPING, SolvetorContract.SearchHistoryTable.COLUMN_NAME_FREE_SHIPPING);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_IN_STOCK, SolvetorContract.SearchHistoryTable.COLUMN_NAME_IN_STOCK);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_SORT_BY, SolvetorContract.SearchHistoryTable.COLUMN_NAME_SORT_BY);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES, SolvetorContract.SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_CREATE_DATE, SolvetorContract.SearchHistoryTable.COLUMN_NAME_CREATE_DATE);
        mSearchHistoryProjectionMap.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, SolvetorContract.SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE);
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file. The first getReadableDatabase or
        // getWritableDatabase call opens it and runs DatabaseHelper.onCreate or onUpgrade if
        // needed.
        mDatabaseHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(SolvetorContract.SearchHistoryTable.TABLE_NAME);

        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                qb.setProjectionMap(mSearchHistoryProjectionMap);
                break;
            case SEARCH_HISTORY_ID:
                qb.setProjectionMap(mSearchHistoryProjectionMap);
                // The id is bound as a parameter, not written into the SQL text. The builder ANDs
                // the caller's selection after this clause, so the id comes first in the args.
                qb.appendWhere(SolvetorContract.SearchHistoryTable._ID + "=?");

                // For ".../search_history/7" with caller args {"abc"}, the args become {"7",
                // "abc"}, so "7" binds to "_id=?" and "abc" to the caller's placeholder. Null args
                // are swapped for an empty array because appendSelectionArgs reads the length of
                // its second array.
                selectionArgs = appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                        selectionArgs != null ? selectionArgs : new String[0]);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // With no explicit order, rows with the most updates come first, and ties go to the most
        // recently modified.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = SolvetorContract.SearchHistoryTable.DEFAULT_SORT_ORDER;
        }

        Cursor c = qb.query(mDatabaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the queried URI so a notifyChange from the write methods can prompt
        // observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the directory MIME type for the table URI and the item type for an id URI.
        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                return SolvetorContract.SearchHistoryTable.CONTENT_TYPE;
            case SEARCH_HISTORY_ID:
                return SolvetorContract.SearchHistoryTable.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;

        // Only the whole-table URI accepts inserts; an id URI throws here.
        if (mUriMatcher.match(uri) != SEARCH_HISTORY) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (initialValues != null) {
            // The values are copied so the timestamp puts below leave the caller's ContentValues
            // unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Gets the current system time in seconds
        Long now = System.currentTimeMillis() / 1000;
        // These puts override any caller-supplied created, modified or count_updates values. Times
        // are whole seconds, because integer division truncates: for example 5999 ms becomes 5.
        values.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_CREATE_DATE, now);
        values.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, now);
        values.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES, 0);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        // Because _id is INTEGER PRIMARY KEY, the returned row id equals _id, so the built URI
        // addresses the new row. SQLiteDatabase.insert returns -1 on failure, which falls through
        // to the exception.
        long rowId = db.insert(SolvetorContract.SearchHistoryTable.TABLE_NAME, null, values);

        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(SolvetorContract.SearchHistoryTable.CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;

        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                // The caller's selection is passed unchanged, so a null selection deletes every
                // row.
                count = db.delete(SolvetorContract.SearchHistoryTable.TABLE_NAME, selection, selectionArgs);
                break;
            case SEARCH_HISTORY_ID:
                // parseId reads the last segment as a long, so only digits are concatenated into
                // the clause. With id 7 and selection "query = ?", the where becomes "(_id = 7)
                // AND (query = ?)" and the caller's args bind only to the caller's placeholders.
                String segment = "" + ContentUris.parseId(uri);
                count = db.delete(SolvetorContract.SearchHistoryTable.TABLE_NAME, concatenateWhere(SolvetorContract.SearchHistoryTable._ID + " = " + segment, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;
        // The timestamp is written into the caller's ContentValues object itself. count_updates
        // changes only if the caller supplies it.
        Long now = System.currentTimeMillis() / 1000;

        switch (mUriMatcher.match(uri)) {
            case SEARCH_HISTORY:
                values.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, now);

                count = db.update(SolvetorContract.SearchHistoryTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case SEARCH_HISTORY_ID:
                values.put(SolvetorContract.SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE, now);

                String segment = "" + ContentUris.parseId(uri);
                String where = concatenateWhere(SolvetorContract.SearchHistoryTable._ID + " = " + segment, selection);

                count = db.update(SolvetorContract.SearchHistoryTable.TABLE_NAME, values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Returns originalValues followed by newValues, for example {"7"} and {"a","b"} give
     * {"7","a","b"}. A null or empty first array returns the second array itself, not a copy.
     */
    private static String[] appendSelectionArgs(String[] originalValues, String[] newValues) {
        if (originalValues == null || originalValues.length == 0) {
            return newValues;
        }

        String[] result = new String[originalValues.length + newValues.length];

        System.arraycopy(originalValues, 0, result, 0, originalValues.length);
        System.arraycopy(newValues, 0, result, originalValues.length, newValues.length);

        return result;
    }

    /**
     * ANDs two where-clauses, wrapping each in parentheses so an OR inside one cannot widen the
     * other. If either clause is null or empty, the other is returned as is.
     */
    private static String concatenateWhere(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }

        return "(" + a + ") AND (" + b + ")";
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "solvetor.db";

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which drops
         * and recreates the table.
         */
        public static final int DATABASE_VERSION = 1;

        private static final String COMMA_SEP = ",";

        /**
         * Each type fragment starts with a space so it can follow a column name directly. SQLite
         * has no separate date or boolean type, so both are stored as INTEGER.
         */
        private static final String TYPE_TIMESTAMP = " INTEGER";
        private static final String TYPE_BOOLEAN = " INTEGER";
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_INTEGER = " INTEGER";

        private static final String SQL_CREATE_ENTRIES_SEARCH_HISTORY =
                "CREATE TABLE " + SolvetorContract.SearchHistoryTable.TABLE_NAME + " (" +
                        SolvetorContract.SearchHistoryTable._ID + " INTEGER PRIMARY KEY," +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_QUERY + TYPE_TEXT + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_PRICE_FROM + TYPE_INTEGER + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_PRICE_TO + TYPE_INTEGER + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_FREE_SHIPPING + TYPE_BOOLEAN + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_IN_STOCK + TYPE_BOOLEAN + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_SORT_BY + TYPE_TEXT + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_COUNT_UPDATES + TYPE_INTEGER + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_CREATE_DATE + TYPE_TIMESTAMP + COMMA_SEP +
                        SolvetorContract.SearchHistoryTable.COLUMN_NAME_MODIFICATION_DATE + TYPE_TIMESTAMP +
                        ")";

        private static final String SQL_DELETE_ENTRIES_SEARCH_HISTORY =
                "DROP TABLE IF EXISTS " + SolvetorContract.SearchHistoryTable.TABLE_NAME;


        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet at first open.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES_SEARCH_HISTORY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it, discarding the stored history
            db.execSQL(SQL_DELETE_ENTRIES_SEARCH_HISTORY);
            onCreate(db);
        }
    }
}
