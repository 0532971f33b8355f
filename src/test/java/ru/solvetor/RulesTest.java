package ru.solvetor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

import ru.solvetor.provider.SolvetorContract.SearchHistoryTable;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.util.PriceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

    /** PriceUtils.format: grouping, decimals only when needed, a symbol before or a word after, "$" for unknown codes. */
    @Test
    public void priceFormat() {
        assertEquals("$12'345.50", PriceUtils.format(12345.5f, "USD", app));
        assertEquals("€1'200", PriceUtils.format(1200f, "EUR", app));
        assertEquals("7.99 руб.", PriceUtils.format(7.99f, "RUB", app));
        assertEquals("$3", PriceUtils.format(3f, "XYZ", app));
    }

    /** HttpUtil: URLs carry the site setting, API key, currency and excluded shops; an HTTP error throws. */
    @Test
    public void http() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("currency", "EUR").putString("exclude_shops", "1,3").commit();
        assertEquals(site.url() + "/api/a.php?q=x+y&api_key=" + Constants.API_KEY + "&currency=EUR&exclude_shops=1%2C3",
                HttpUtil.buildUrl(app, "/api/a.php", Collections.singletonMap("q", "x y")));
        assertThrows(IOException.class, () -> HttpUtil.retrieveStream(site.url() + "/api/none.php"));
    }

    /**
     * SolvetorProvider: inserts only on the table URI, unknown URIs rejected, an id URI gives its
     * row, also with a selection of its own, delete clears.
     */
    @Test
    public void provider() {
        ContentResolver r = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("query", "a");
        r.insert(SearchHistoryTable.CONTENT_URI, v);
        v.put("query", "b");
        Uri b = r.insert(SearchHistoryTable.CONTENT_URI, v);
        assertThrows(IllegalArgumentException.class, () -> r.insert(b, v));
        assertThrows(IllegalArgumentException.class,
                () -> r.query(Uri.withAppendedPath(SearchHistoryTable.CONTENT_URI, "x"), null, null, null, null));
        try (android.database.Cursor c = r.query(b, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("1 b", c.getCount() + " " + c.getString(c.getColumnIndex("query")));
        }
        assertEquals(1, r.query(b, null, "query=?", new String[]{"b"}, null).getCount());
        r.delete(SearchHistoryTable.CONTENT_URI, null, null);
        assertEquals(0, r.query(SearchHistoryTable.CONTENT_URI, null, null, null, null).getCount());
    }
}
