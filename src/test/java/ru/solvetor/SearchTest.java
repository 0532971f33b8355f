/*
 * Drives the product search screens end to end under Robolectric: the search form, the paged
 * results list, filters and sorting, error texts, the stored search history and the two-pane
 * layout. Most tests open SearchResultActivity straight from an Intent built by results(), then
 * poll with the inherited waitFor until rows or an error view appear. The helpers names() and
 * shown() read the name text of each bound row. They return null until every row has its name, so
 * waits keep going while binding is incomplete. The errors test runs its cases in order, because
 * each one changes app-wide state (site URL, connectivity) that later cases rely on.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import ru.solvetor.adapter.ProductRecyclerAdapter;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.util.HttpUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvetor.ListsTest.row;
import static ru.solvetor.ListsTest.texts;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {
    /**
     * Name of a product that both the results and filter tests expect; it sits between other names
     * in several expected lists.
     */
    static final String HEADPHONES = "Bluetooth Headphones Pro";

    /** Job 2: the form's query and filters reach SearchResultActivity. */
    @Test
    public void formStartsResults() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.priceFrom)).setText("5");
        ((TextView) a.findViewById(R.id.priceTo)).setText("150");
        ((Switch) a.findViewById(R.id.inStock)).setChecked(true);
        ((Spinner) a.findViewById(R.id.sort_by)).setSelection(2);
        search(a, "phone");
        // The click only records the started Intent; the result screen is not launched here, so
        // the test reads the Intent's extras directly.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("phone", i.getStringExtra("mQuery"));
        assertEquals(5f, i.getFloatExtra("price_from", 0), 0);
        assertEquals(150f, i.getFloatExtra("price_to", 0), 0);
        assertTrue(i.getBooleanExtra("in_stock", false));
        // The default passed here is true, so the assertion fails if the extra is missing, not
        // only if it is true.
        assertFalse(i.getBooleanExtra("is_free_shipping", true));
        assertEquals("price_desc", i.getStringExtra("sort_by"));
    }

    /** Job 2: the matching products, highlighted, page by page until the last, again after a reload. */
    @Test
    public void resultsPaged() throws Exception {
        // Zero for both price bounds, with no switches and a null sort, gives all seven "phone"
        // products, so zero works as no limit here.
        RecyclerView rv = list(results("phone", 0, 0, false, false, null));
        waitFor(() -> names(rv) != null && names(rv).size() == 7);
        // Scrolling to index 6, the seventh and last row, must not add rows; the list still holds
        // the same seven names after the wait.
        rv.scrollToPosition(6);
        waitFor(() -> true);
        List<String> all = Arrays.asList("Smart Phone X10 64GB", "Phone Case Silicone Black", "Wireless Phone Charger",
                HEADPHONES, "Phone Holder for Car", "Smart Phone Mini 32GB", "USB Cable for Phone 1m");
        assertEquals(all, names(rv));
        ((ProductRecyclerAdapter) rv.getAdapter()).loadPage(1);
        waitFor(() -> names(rv) != null && names(rv).size() == 7);
        assertEquals(all, names(rv));
        // Row 0 is "Smart Phone X10 64GB"; its name must be a Spanned carrying a style span.
        Spanned name = (Spanned) ((TextView) row(rv, 0).findViewById(R.id.name)).getText();
        // Only the first StyleSpan is checked. It must cover "Phone" in the product's own casing,
        // although the query was lowercase "phone".
        StyleSpan b = name.getSpans(0, name.length(), StyleSpan.class)[0];
        assertEquals("Phone", name.subSequence(name.getSpanStart(b), name.getSpanEnd(b)).toString());
    }

    /** Job 2: price range, in stock and free shipping narrow the results, in the asked order. */
    @Test
    public void filtersAndSort() throws Exception {
        // Price 5 to 150, in stock only, highest price first: three of the seven phone products
        // remain, in this order.
        assertEquals(Arrays.asList("Smart Phone Mini 32GB", HEADPHONES, "Phone Holder for Car"),
                shown(results("phone", 5, 150, true, false, "price_desc")));
        // Free shipping only, lowest price first: four products remain, and the headphones now
        // come third.
        assertEquals(Arrays.asList("USB Cable for Phone 1m", "Phone Case Silicone Black", HEADPHONES, "Smart Phone X10 64GB"),
                shown(results("phone", 0, 0, false, true, "price_asc")));
    }

    /** Job 2: nothing found, no response and offline show their texts; Try again where asked. */
    @Test
    public void errors() throws Exception {
        // This case runs first, against the test site, before the site URL is changed below. An
        // empty result shows its text with Try again hidden.
        error(results("qwertyuiop", 0, 0, false, false, null), R.string.products_not_found, View.GONE);
        // Binding port 0 takes a free port; closing it leaves a port with nothing listening, so
        // connecting to it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // commit() writes synchronously, so the next results screen already reads the unreachable
        // URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(HttpUtil.KEY_SITE_URL, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        error(results("phone", 0, 0, false, false, null), R.string.error_no_response, View.VISIBLE);
        // A null active network makes the device look offline; this case must come last, since it
        // also blocks any later request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        error(results("phone", 0, 0, false, false, null), R.string.error_no_internet_connection, View.VISIBLE);
    }

    /** Job 3: a search that brings products is kept with its filters; a repeat updates its row. */
    @Test
    public void history() throws Exception {
        // The same search runs twice so that the history holds one row that has been updated once,
        // not two rows.
        for (int n = 0; n < 2; n++) {
            assertEquals(Arrays.asList("Smart Watch S2"), shown(results("watch", 10, 100, true, false, "popularity")));
        }
        Cursor c = app.getContentResolver().query(SolvetorContract.SearchHistoryTable.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String row = "";
        // Columns are read in a fixed order and joined with a trailing space each, matching the
        // literal below.
        for (String k : new String[]{"query", "price_from", "price_to", "in_stock", "free_shipping", "sort_by", "count_updates"}) {
            row += c.getString(c.getColumnIndex(k)) + " ";
        }
        // Worked through: query watch, price 10 to 100, in_stock true as 1, free_shipping false as
        // 0, sort popularity, and count_updates 1 after the repeat.
        assertEquals("watch 10 100 1 0 popularity 1 ", row);
    }

    /** Job 11: on a large landscape screen the right pane shows new arrivals, then a search's results. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoPane() throws Exception {
        // The controller is kept so the activity can be recreated below, as on a configuration
        // change.
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity a = c.get();
        RecyclerView arrivals = a.findViewById(R.id.new_products_list);
        waitFor(() -> names(arrivals) != null && names(arrivals).size() > 0);
        assertEquals("Smart Phone Mini 32GB", names(arrivals).get(0));
        search(a, "watch");
        // In two-pane mode the search starts no activity; its results appear in this activity's
        // own list.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(Arrays.asList("Smart Watch S2"), shown(a));
        // After a search, the new-arrivals list is no longer in the view tree.
        assertNull(a.findViewById(R.id.new_products_list));
        // recreate() destroys the activity and builds a new one; the results and the missing
        // arrivals list must both survive it.
        Activity rotated = c.recreate().get();
        assertEquals(Arrays.asList("Smart Watch S2"), shown(rotated));
        assertNull(rotated.findViewById(R.id.new_products_list));
    }

    private static void search(Activity a, String query) {
        ((TextView) a.findViewById(R.id.query)).setText(query);
        a.findViewById(R.id.btnSearch).performClick();
    }

    /**
     * Extra names and types must match those the form sends in formStartsResults. The prices go as
     * floats, and a null sort is passed as a null String extra.
     */
    static Activity results(String q, float from, float to, boolean inStock, boolean free, String sort) {
        return Robolectric.buildActivity(SearchResultActivity.class, new Intent().putExtra("mQuery", q)
                .putExtra("price_from", from).putExtra("price_to", to).putExtra("in_stock", inStock)
                .putExtra("is_free_shipping", free).putExtra("sort_by", sort)).setup().get();
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.posts_recycler);
    }

    /**
     * Waits for at least one fully bound row, then returns the names. It blocks until waitFor
     * gives up if the list stays empty.
     */
    static List<String> shown(Activity a) throws Exception {
        waitFor(() -> names(list(a)) != null && names(list(a)).size() > 0);
        return names(list(a));
    }

    /**
     * A null inside the texts list means some row's name is not bound yet; the whole result is
     * then null so callers keep waiting.
     */
    static List<String> names(RecyclerView rv) {
        List<String> names = texts(rv, R.id.name);
        return names.contains(null) ? null : names;
    }

    /**
     * tryAgain is the expected visibility of the Try again button, View.VISIBLE or View.GONE.
     */
    private static void error(Activity a, int text, int tryAgain) throws Exception {
        waitFor(() -> a.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(text), ((TextView) a.findViewById(R.id.error)).getText().toString());
        assertEquals(tryAgain, a.findViewById(R.id.btn_try_again).getVisibility());
    }
}
