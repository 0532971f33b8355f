package ru.solvetor.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SolvetorContract {

    /**
     * Must match the authority the provider registers its UriMatcher patterns under, or no URI
     * built here will match.
     */
    final static String AUTHORITY = "ru.solvetor.v3";

    public interface SearchHistoryTable extends BaseColumns {
        String TABLE_NAME = "search_history";

        String SCHEME = "content://";
        String PATH_SEARCH_HISTORY = '/' +TABLE_NAME;
        /**
         * The trailing slash lets a row id be appended to CONTENT_ID_URI_BASE, giving paths of the
         * form /search_history/<id>.
         */
        String PATH_SEARCH_HISTORY_ID = PATH_SEARCH_HISTORY + '/';

        /**
         * The content URI for this table.
         */
        Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_HISTORY);

        /**
         * The content URI for a single search history entry. Append the Id to this URI to retrieve an entry
         */
        Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_HISTORY_ID);

        /**
         * The MIME type for a content URI.
         */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.solvetor.v3.search_history";

        /**
         * The MIME type of a CONTENT_URI sub-directory of a single search history entry.
         */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.solvetor.v3.search_history";

        /**
         * The default sort order for this table
         */
        String DEFAULT_SORT_ORDER = "count_updates DESC, modified DESC";

        /**
         * These names appear in the CREATE TABLE statement, the provider's projection map and, as
         * literals, in DEFAULT_SORT_ORDER. A rename must change all of them.
         */
        String COLUMN_NAME_QUERY = "query";
        String COLUMN_NAME_PRICE_FROM = "price_from";
        String COLUMN_NAME_PRICE_TO = "price_to";
        String COLUMN_NAME_FREE_SHIPPING = "free_shipping";
        String COLUMN_NAME_IN_STOCK = "in_stock";
        String COLUMN_NAME_SORT_BY = "sort_by";
        String COLUMN_NAME_COUNT_UPDATES = "count_updates";
        String COLUMN_NAME_CREATE_DATE = "created";
        String COLUMN_NAME_MODIFICATION_DATE = "modified";
    }

}
