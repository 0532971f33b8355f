/*
 * Checks the paged product and deal lists, their offline and no-response errors, and HumanTime.
 * The static helpers are shared with other test classes. row binds a fresh view holder for any
 * position, and texts collects one TextView per row. scrollAll keeps scrolling to the bottom so
 * the list requests further pages until the expected count is loaded.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.solvetor.util.HttpUtil;
import ru.solvetor.util.HumanTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestSupport {

    /**
     * Creates and binds a new holder on every call, so it works for positions that are not laid
     * out; the returned view is not attached to the list.
     */
    static View row(RecyclerView list, int i) {
        RecyclerView.Adapter a = list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView t = row(list, i).findViewById(id);
            // A row without that view, such as the sixth row of the deals list, gives null.
            out.add(t == null ? null : t.getText().toString());
        }
        return out;
    }

    static Callable<Boolean> loaded(RecyclerView list, int n) {
        // Loaded means exactly n items with the last one of view type 0; a count of n whose last
        // row has another type still waits.
        return () -> list.getAdapter().getItemCount() == n && list.getAdapter().getItemViewType(n - 1) == 0;
    }

    static String scrollAll(RecyclerView list, int id, int n) throws Exception {
        waitFor(() -> {
            // Scrolling to the bottom every round lets the list ask for its next page.
            list.scrollBy(0, 9999);
            return loaded(list, n).call();
        });
        // After one more round trip the count must still be n, so reaching the end adds no further
        // page.
        list.scrollBy(0, -9999);
        list.scrollBy(0, 9999);
        assertEquals(n, list.getAdapter().getItemCount());
        return texts(list, id).toString();
    }

    /** Top products by popularity and new arrivals by date, page after page until the last. */
    @Test
    public void topProductsAndNewArrivalsPageInOrder() throws Exception {
        Activity top = Robolectric.buildActivity(TopProductsActivity.class).setup().get();
        assertEquals("[USB Cable for Phone 1m, Smart Phone X10 64GB, Smart Watch S2, Phone Case Silicone Black,"
                + " Bluetooth Headphones Pro, Smart Phone Mini 32GB, Wireless Phone Charger, Action Camera 4K,"
                + " Phone Holder for Car, LED Desk Lamp, Kitchen Knife Set, Cotton Bath Towel]",
                scrollAll(top.findViewById(R.id.posts_recycler), R.id.name, 12));
        Activity fresh = Robolectric.buildActivity(NewArrivalsActivity.class).setup().get();
        assertEquals("[Smart Phone Mini 32GB, Kitchen Knife Set, Bluetooth Headphones Pro,"
                + " Wireless Phone Charger, Cotton Bath Towel, Smart Phone X10 64GB, Action Camera 4K,"
                + " Phone Case Silicone Black, USB Cable for Phone 1m, Smart Watch S2, Phone Holder for Car,"
                + " LED Desk Lamp]",
                scrollAll(fresh.findViewById(R.id.posts_recycler), R.id.name, 12));
    }

    /** Offline the list shows the error and Try again, which loads it once back online. */
    @Test
    public void offlineShowsErrorUntilTryAgain() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the original info is kept to
        // restore it below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity a = Robolectric.buildActivity(TopProductsActivity.class).setup().get();
        assertEquals(app.getString(R.string.error_no_internet_connection),
                ((TextView) a.findViewById(R.id.error)).getText());
        View tryAgain = a.findViewById(R.id.btn_try_again);
        assertTrue(tryAgain.isShown());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, Try again reloads the list from the site.
        tryAgain.performClick();
        RecyclerView list = a.findViewById(R.id.posts_recycler);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemViewType(0) == 0);
        assertEquals("USB Cable for Phone 1m", texts(list, R.id.name).get(0));
    }

    /**
     * Deals of both pages with their time left, page 2 asked only once page 1 is in; a recycled
     * row shows the bought count again; a tap opens the deal's preview.
     */
    @Test
    public void dealsListTimeLeftAndOpen() throws Exception {
        // With preview on, a tap opens PreviewActivity and the deal URL gets &preview=1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preview", true).commit();
        List<Runnable> queued = new ArrayList<>();
        // Capturing executions instead of running them shows that building the activity starts
        // exactly one task, the first page.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Activity a = Robolectric.buildActivity(DealsActivity.class).setup().get();
        assertEquals(1, queued.size());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The override is removed first, then the captured task runs on the real serial executor,
        // so page 2 can be asked for only after page 1's result.
        queued.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        RecyclerView list = a.findViewById(R.id.deals_recycler);
        // Keeps scrolling so page 2 loads; 6 rows are 5 deals plus a trailing row without a name
        // view, the null below.
        waitFor(() -> {
            list.scrollBy(0, 9999);
            return list.getAdapter().getItemCount() == 6;
        });
        assertEquals("[Smart Phone X10 flash sale, Headphones Pro two for one, Phone Case bundle,"
                + " Knife Set weekend price, Smart Watch S2 coupon, null]",
                texts(list, R.id.deal_item_textview_name).toString());
        List<String> left = texts(list, R.id.deal_item_textview_time_left);
        // Built with HumanTime.exactly: the minute digit and seconds vary with the moment the site
        // answered, and the seconds part is absent when it is zero.
        assertTrue(left.get(0), left.get(0).matches("Time left: 4 h 5\\d min( \\d+ s)?"));
        assertTrue(left.get(2), left.get(2).matches("Time left: 2 d 23 h 5\\d min( \\d+ s)?"));
        // One holder is bound to row 3, which hides the bought views, then to row 0, which must
        // make them visible again.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, 3);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.deal_item_textview_bought).getVisibility());
        list.getAdapter().bindViewHolder(h, 0);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.deal_item_textview_bought).getVisibility());
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.deal_item_textview_boughtcount).getVisibility());
        row(list, 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), open.getComponent().getClassName());
        // Deal links carry ?ref=app, and preview appends &preview=1.
        assertEquals(site.url() + "/d/1?ref=app&preview=1", open.getStringExtra("url"));
    }

    /** A site that does not answer shows no_response with Try again. */
    @Test
    public void dealsWithoutResponseShowError() throws Exception {
        // Opening and closing a ServerSocket gives a local port nothing listens on, so the request
        // fails without any answer.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(HttpUtil.KEY_SITE_URL, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        Activity a = Robolectric.buildActivity(DealsActivity.class).setup().get();
        TextView error = a.findViewById(R.id.error);
        waitFor(error::isShown);
        assertEquals(app.getString(R.string.error_no_response), error.getText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_try_again).getVisibility());
    }

    /** Durations leave their zero parts out. */
    @Test
    public void humanTimeLeavesOutZeroParts() {
        // 90000 ms is 1 min 30 s; 51 h is 2 d 3 h; 86405000 ms is 1 d plus 5 s, with the zero
        // hours and minutes left out.
        assertEquals("1 min 30 s", HumanTime.exactly(90000, app));
        assertEquals("2 d 3 h", HumanTime.exactly(51 * 3600000L, app));
        assertEquals("1 d 5 s", HumanTime.exactly(86405000L, app));
    }
}
