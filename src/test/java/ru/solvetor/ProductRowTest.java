/*
 * Tests one product row of the search results: tapping it, the bookmark star, the name translation
 * and the price, shipping and stock texts. The results, shown and list helpers come from
 * SearchTest, and row comes from ListsTest. Preferences change between steps through prefs(),
 * which returns a fresh editor on each call.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import ru.solvetor.adapter.ProductRecyclerAdapter;
import ru.solvetor.model.Product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvetor.ListsTest.row;
import static ru.solvetor.SearchTest.*;

@RunWith(RobolectricTestRunner.class)
public class ProductRowTest extends AppTestSupport {

    /** Jobs 6 and 7: a tap previews the product's page, whose menu opens it in a browser; preview off opens it outside. */
    @Test
    public void tapOpensProduct() throws Exception {
        // Product 101 is the first x10 result; its link carries ?ref=app, and &preview=1 is added
        // while preview is on.
        String url = site.url() + "/p/101?ref=app";
        prefs().putBoolean("preview", true).commit();
        Activity a = results("x10", 0, 0, false, false, null);
        View row = firstRow(a);
        row.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Smart Phone X10 64GB", i.getStringExtra("name"));
        assertEquals(url + "&preview=1", i.getStringExtra("url"));
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
        assertEquals(url + "&preview=1", shadowOf((WebView) p.findViewById(R.id.content)).getLastLoadedUrl());
        // A condition that is already true only idles the main looper once, so work posted while
        // the page was set up runs before the menu is used.
        waitFor(() -> true);
        // The menu item is fired directly through onOptionsItemSelected, and it starts an
        // ACTION_VIEW intent for the loaded URL.
        p.onOptionsItemSelected(((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.openInBrowser));
        assertView(url + "&preview=1", shadowOf(p).getNextStartedActivity());
        // With preview off, a tap on the same row starts ACTION_VIEW on the plain URL instead of
        // the preview screen.
        prefs().putBoolean("preview", false).commit();
        row.performClick();
        assertView(url, shadowOf(a).getNextStartedActivity());
    }

    /** Job 8: the star bookmarks the product at the site, a second tap removes it. */
    @Test
    public void starBookmarks() throws Exception {
        ImageButton star = firstRow(results("x10", 0, 0, false, false, null)).findViewById(R.id.addToBookmark);
        star.performClick();
        // site.bookmarks() holds the product ids bookmarked at the site; waiting on it proves the
        // request arrived before the star image is checked.
        waitFor(() -> site.bookmarks().contains("101"));
        // getCreatedFromResId gives the drawable resource the star now shows.
        assertEquals(R.drawable.favourite_star_enabled, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        waitFor(() -> !site.bookmarks().contains("101"));
        assertEquals(R.drawable.favourite_star_disabled, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    /**
     * Job 9: on a Russian device the translate button shows the site's translation of the name;
     * a row recycled before the answer keeps its new product's state.
     */
    @Test
    @Config(qualifiers = "ru")
    public void translateName() throws Exception {
        Activity a = results("phone", 0, 0, false, false, null);
        View row = firstRow(a);
        View button = row.findViewById(R.id.btn_translate_name);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        TextView translated = row.findViewById(R.id.name_translated);
        waitFor(() -> translated.getVisibility() == View.VISIBLE);
        assertEquals("умный телефон X10 64GB", translated.getText().toString());
        // The holder at position 1 starts a translation and is rebound to position 2 before the
        // answer arrives, so that answer must not show on it.
        RecyclerView.ViewHolder recycled = list(a).findViewHolderForAdapterPosition(1);
        recycled.itemView.findViewById(R.id.btn_translate_name).performClick();
        list(a).getAdapter().bindViewHolder(recycled, 2);
        // Waiting for another row's translation gives the first request time to be answered before
        // the recycled holder is checked.
        View other = row(list(a), 3);
        other.findViewById(R.id.btn_translate_name).performClick();
        waitFor(() -> other.findViewById(R.id.name_translated).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, recycled.itemView.findViewById(R.id.name_translated).getVisibility());
    }

    /** Rows: prices in the chosen currency, 0 as the contact-price text, shipping and stock texts. */
    @Test
    public void rowTexts() throws Exception {
        // With RUB the price is followed by the currency word and thousands are grouped with an
        // apostrophe, as in 1'410.63.
        prefs().putString("currency", "RUB").commit();
        Activity a = results("phone", 0, 0, false, false, null);
        shown(a);
        assertEquals("416.25 руб. Free shipping In stock", texts(row(list(a), 1)));
        assertEquals("1'410.63 руб. Paid shipping Out of stock", texts(row(list(a), 2)));
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        // Gson parses this lenient JSON with unquoted keys and single quotes; the product has no
        // stock field, and the row shows it as Out of stock.
        rv.setAdapter(new ProductRecyclerAdapter(a, Collections.singletonList(new Gson().fromJson(
                "{price:0,currency:'USD',shipping:'free_paid'}", Product.class)), rv, null));
        assertEquals(a.getString(R.string.contact_price) + " Free or paid shipping Out of stock", texts(row(rv, 0)));
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * scrollBy(0, 0) forces a layout pass so the holder for position 0 exists; unlike row(), the
     * returned view is the one attached to the list.
     */
    private static View firstRow(Activity a) throws Exception {
        shown(a);
        list(a).scrollBy(0, 0);
        return list(a).findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Joins the price, shipping and stock texts with spaces, so one string compares a whole row.
     */
    private static String texts(View row) {
        return ((TextView) row.findViewById(R.id.price)).getText() + " " + ((TextView) row.findViewById(R.id.shipping)).getText()
                + " " + ((TextView) row.findViewById(R.id.stock)).getText();
    }

    private static void assertView(String url, Intent intent) {
        // Action and data are compared as one string, so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + url, intent.getAction() + " " + intent.getDataString());
    }
}
