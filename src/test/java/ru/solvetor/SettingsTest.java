/*
 * Exercises SettingsActivity through real preference clicks: excluding a shop, choosing a
 * currency, clearing search history and the blog notification switch, each checked by its effect
 * elsewhere in the app. tap() finds a preference by key in the screen's root adapter, clicks it,
 * and runs pending main-looper work. It then returns whatever alert dialog was shown last, which
 * only the list-preference tests use. Stored values are read back from the default shared
 * preferences and from the search history content provider.
 */
package ru.solvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ru.solvetor.provider.SolvetorContract.SearchHistoryTable;
import ru.solvetor.service.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvetor.ListsTest.texts;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Every adapter item whose key matches is clicked; an unknown key clicks nothing. The returned
     * dialog may then be an older one, or null.
     */
    private static AlertDialog tap(SettingsActivity a, String key) {
        PreferenceScreen screen = a.getPreferenceScreen();
        // Items are fetched from the root adapter by position, because onItemClick takes that
        // position.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(a.getListView(), null, i, 0);
            }
        }
        // Idling the main looper runs work the click posted, such as showing the dialog, before
        // the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts every row in the search history table through the content provider, with no
     * selection.
     */
    private int historyRows() {
        return app.getContentResolver().query(SearchHistoryTable.CONTENT_URI, null, null, null, null).getCount();
    }

    /** The site's shops are offered; one chosen is stored and its products leave the search results. */
    @Test
    public void excludedShopLeavesSearchResults() throws Exception {
        SettingsActivity a = settings();
        ListPreference shops = (ListPreference) a.findPreference("exclude_shops");
        // The shop entries arrive from the site after the screen opens, so the test waits until
        // all four are listed.
        waitFor(() -> shops.getEntries().length == 4);
        assertEquals("[gearshop.example, bigmall.example, tinydeals.example, homegoods.example]",
                Arrays.toString(shops.getEntries()));
        AlertDialog dialog = tap(a, "exclude_shops");
        // Index 1 picks bigmall.example, the second entry.
        dialog.getListView().performItemClick(null, 1, 0);
        // A multi-choice or list dialog needs the positive button here to store the pick; the wait
        // below sees it stored as value "2".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("exclude_shops", "")));
        assertEquals("bigmall.example", shops.getSummary());
        Intent search = new Intent(app, SearchResultActivity.class).putExtra("mQuery", "phone");
        RecyclerView list = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get()
                .findViewById(R.id.posts_recycler);
        // With bigmall.example excluded, three of the seven phone products leave the results: the
        // charger, the headphones and Smart Phone Mini. That leaves four.
        waitFor(ListsTest.loaded(list, 4));
        assertEquals("[Smart Phone X10 64GB, Phone Case Silicone Black, Phone Holder for Car, USB Cable for Phone 1m]",
                texts(list, R.id.name).toString());
    }

    /** The currency summary names the chosen currency, and the form's price hints follow it. */
    @Test
    public void currencySummaryAndPriceHints() throws Exception {
        SettingsActivity a = settings();
        // The summary starts as USD before any choice is made.
        assertEquals("US dollar (USD)", a.findPreference("currency").getSummary());
        // Index 2 is RUB; a single-choice list preference stores on the item click alone, with no
        // button press.
        tap(a, "currency").getListView().performItemClick(null, 2, 0);
        waitFor(() -> "RUB".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("currency", "")));
        assertEquals("Russian ruble (RUB)", a.findPreference("currency").getSummary());
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A SearchActivity created after the change uses the ruble hint for the lower price field.
        assertEquals(app.getString(R.string.hint_rub), ((TextView) search.findViewById(R.id.priceFrom)).getHint());
    }

    /** Clearing the history empties its table; in English there is no blog switch. */
    @Test
    public void clearHistoryAndNoBlogSwitchInEnglish() {
        ContentValues row = new ContentValues();
        row.put("query", "phone");
        // One row with only a query is enough to prove the table is emptied.
        app.getContentResolver().insert(SearchHistoryTable.CONTENT_URI, row);
        assertEquals(1, historyRows());
        SettingsActivity a = settings();
        // No dialog button is pressed, so the count must drop to zero from the tap alone.
        tap(a, "clear_search_history");
        assertEquals(0, historyRows());
        // With the default English locale, the blog preference is not on the screen at all.
        assertNull(a.findPreference("blog_notifications_new_posts"));
    }

    /** In Russian the blog switch starts NotificationService when turned on and stops it when off. */
    @Test
    @Config(qualifiers = "ru")
    public void blogSwitchStartsAndStopsService() {
        SettingsActivity a = settings();
        // The first tap turns the switch on, so it starts off; the service start is recorded
        // rather than run.
        tap(a, "blog_notifications_new_posts");
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The second tap turns it off, which must stop the same service.
        tap(a, "blog_notifications_new_posts");
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
