/*
 * Tests the search field's helpers on SearchActivity: suggestions built from stored history and
 * from the site, stop-word filtering, voice input, and the clear icon. History rows are put
 * straight into the search history content provider before the activity starts, so its suggestions
 * can include them. type() sets the text and waits until the field's adapter has items, then
 * returns each item's query in order.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solvetor.model.AutocompleteItem;
import ru.solvetor.provider.SolvetorContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuggestTest extends AppTestSupport {

    private Activity start() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /**
     * free_shipping is filled from the same inStock flag, so the first test expects both switches
     * on.
     */
    private void history(String query, float from, float to, boolean inStock, String sortBy) {
        ContentValues v = new ContentValues();
        v.put("query", query);
        v.put("price_from", from);
        v.put("price_to", to);
        v.put("in_stock", inStock);
        v.put("free_shipping", inStock);
        v.put("sort_by", sortBy);
        app.getContentResolver().insert(SolvetorContract.SearchHistoryTable.CONTENT_URI, v);
    }

    /**
     * Waits for at least one suggestion, so a query that matches nothing keeps waiting until
     * waitFor gives up.
     */
    private List<String> type(AutoCompleteTextView q, String text) throws Exception {
        q.requestFocus();
        q.setText(text);
        waitFor(() -> q.getAdapter().getCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < q.getAdapter().getCount(); i++) {
            // The adapter items are AutocompleteItem objects; only their query text is compared.
            shown.add(((AutocompleteItem) q.getAdapter().getItem(i)).getQuery());
        }
        return shown;
    }

    /** Job 4: part of an earlier query lists it, then the site's suggestions once; choosing it fills the form. */
    @Test
    public void earlierSearchAndSiteSuggestionsAreListedAndFillTheForm() throws Exception {
        history("phone case", 10, 25.5f, true, "price_desc");
        Activity a = start();
        AutoCompleteTextView q = a.findViewById(R.id.query);

        // Typing "case" lists the stored "phone case" first, then the site's suggestion, each
        // once.
        assertEquals(Arrays.asList("phone case", "Phone Case Silicone Black"), type(q, "case"));

        q.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing item 0, the history entry, fills every field of the form from its stored row.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("phone case", q.getText().toString());
        assertEquals("10", ((TextView) a.findViewById(R.id.priceFrom)).getText().toString());
        assertEquals("25.5", ((TextView) a.findViewById(R.id.priceTo)).getText().toString());
        assertTrue(((Switch) a.findViewById(R.id.inStock)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.isFreeShipping)).isChecked());
        // The stored "price_desc" selects spinner position 2, the same mapping the form uses when
        // sending it.
        assertEquals(2, ((Spinner) a.findViewById(R.id.sort_by)).getSelectedItemPosition());
    }

    /** Job 4: earlier searches and site suggestions holding a stop word (Latin, Cyrillic, "смерть") are not listed. */
    @Test
    public void stopWordsAreDropped() throws Exception {
        history("смерть телефон", 0, 0, false, "relevance");
        history("казино телефон", 0, 0, false, "relevance");
        history("телефон killer", 0, 0, false, "relevance");
        AutoCompleteTextView q = start().findViewById(R.id.query);

        // All three stored queries hold a stop word, so only the one site suggestion remains.
        assertEquals(Arrays.asList("чехол для телефона"), type(q, "телефон"));
    }

    /** Job 5: the voice result fills the query; without a recognizer the button is gone. */
    @Test
    public void voiceSearch() throws Exception {
        // With no activity resolving the speech intent, the voice button is hidden.
        assertEquals(View.GONE, start().findViewById(R.id.btn_voice).getVisibility());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "voice";
        recognizer.activityInfo.name = "voice.Recognizer";
        // Registering a resolver for the speech action makes a SearchActivity created afterwards
        // show the button.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        Activity a = start();
        View voice = a.findViewById(R.id.btn_voice);
        assertEquals(View.VISIBLE, voice.getVisibility());

        voice.performClick();
        // The button starts the recognizer for a result; the test reads that request instead of
        // running it.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // A RESULT_OK reply with one recognized phrase puts that phrase into the query field.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("smart watch"))));
        assertEquals("smart watch", ((TextView) a.findViewById(R.id.query)).getText().toString());
    }

    /** Job 5: the clear icon is greyed out while the field is empty, and a tap on it empties the field. */
    @Test
    public void clearIcon() {
        AutoCompleteTextView q = start().findViewById(R.id.query);
        // With the field empty, the end icon is the disabled variant.
        assertEquals(R.drawable.ic_clear_search_api_disabled_holo_light, icon(q));
        q.setText("lamp");
        assertEquals(R.drawable.ic_clear_search_api_holo_light, icon(q));

        // An ACTION_UP one pixel inside the field's right edge lands on the clear icon and empties
        // the text.
        q.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, q.getRight() - 1, 5, 0));
        assertEquals("", q.getText().toString());
        assertEquals(R.drawable.ic_clear_search_api_disabled_holo_light, icon(q));
    }

    private int icon(TextView q) {
        // Index 2 of the compound drawables is the right-hand one; the shadow reports the resource
        // it was loaded from.
        return shadowOf(q.getCompoundDrawables()[2]).getCreatedFromResId();
    }
}
