/*
 * Builds the settings screen from an XML preference resource and wires listeners for blog
 * notifications, excluded shops, currency and clearing search history. The blog option is kept
 * only for Russian, Ukrainian and Bulgarian locales, and toggling it starts or stops
 * NotificationService. The exclude-shops choices are loaded from the server by
 * ExcludeShopsDialogTask, which fills the preference's entries once the response arrives.
 */
package ru.solvetor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.solvetor.model.Shop;
import ru.solvetor.model.ShopListResponse;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.service.NotificationService;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.widget.MultiSelectListPreference;

public class SettingsActivity extends PreferenceActivity {

    private static final String LOG_TAG = "SettingsActivity";

    /**
     * Kept as a field so the background task can fill its entries after the shop list loads.
     */
    private MultiSelectListPreference excludeShops;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Preferences are added before the findPreference calls below so those keys resolve. Each
        // cast assumes the XML declares the matching preference type.
        addPreferencesFromResource(R.xml.preferences);

        Locale currentLocale = getResources().getConfiguration().locale;

        // Compares only the language code, so any country variant of these three languages keeps
        // the blog option.
        boolean hasBlog = currentLocale.getLanguage().equals("ru") || currentLocale.getLanguage().equals("uk") || currentLocale.getLanguage().equals("bg");

        CheckBoxPreference blogNotifications = (CheckBoxPreference) findPreference("blog_notifications_new_posts");

        // Returning true lets the new checked state be saved. Checking starts the service and
        // unchecking stops it, and errors from stopping are only logged.
        blogNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (boolean) newValue;

                Intent notificationService = new Intent(getBaseContext(), NotificationService.class);

                if (checked) {
                    Log.v(LOG_TAG, "Blog notifications: checked");
                    startService(notificationService);
                } else {
                    Log.v(LOG_TAG, "Blog notifications: unchecked");
                    try {
                        stopService(notificationService);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Stop service error: " + e.getMessage());
                    }
                }
                return true;
            }
        });

        // The listener is attached before removal, and the removed preference stays off the screen
        // for this activity instance.
        if (!hasBlog) {
            getPreferenceScreen().removePreference(blogNotifications);
        }

        excludeShops = (MultiSelectListPreference) findPreference("exclude_shops");

        // Starts the shop-list request right away. Until it finishes, the preference keeps
        // whatever entries it already has.
        new ExcludeShopsDialogTask().execute();

        excludeShops.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as a CharSequence array of the selected entry values. It
                // is only logged and then saved as is.
                List<CharSequence> list = Arrays.asList((CharSequence[]) newValue);
                Log.v(LOG_TAG, "Exclude shops: " + list.toString());

                return true;
            }
        });

        final ListPreference currency = (ListPreference) findPreference("currency");
        // Shows the readable label of the stored value rather than the raw value.
        currency.setSummary(currency.getEntry());

        currency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v(LOG_TAG, "Change currency to " + newValue);

                // Maps the new value to its label by position. For example, the value at
                // entryValues[2] shows entries[2].
                int index = currency.findIndexOfValue(newValue.toString());
                CharSequence summary = currency.getEntries()[index];

                currency.setSummary(summary);
                Toast.makeText(getBaseContext(), getString(R.string.refresh_app_required), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Preference clearSearchHistory = findPreference("clear_search_history");
        clearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Log.d(LOG_TAG, "Clear search history");
                // A null selection deletes every search-history row.
                getContentResolver().delete(SolvetorContract.SearchHistoryTable.CONTENT_URI, null, null);
                Toast.makeText(getBaseContext(), getString(R.string.search_cache_cleared), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Fetches the full shop list for the exclude-shops choice. A failure, a null list or an empty
     * list leaves the preference unchanged.
     */
    private class ExcludeShopsDialogTask extends AsyncTask<String, Integer, ShopListResponse> {
        @Override
        protected ShopListResponse doInBackground(String... args) {
            Map<String, String> params = new HashMap<>();
            // No query parameters are added; buildUrl gets an empty map.
            String url = HttpUtil.buildUrl(getBaseContext(), "/api/shops.php", params);

            Gson gson = new Gson();
            ShopListResponse response;

            try (InputStreamReader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(reader, ShopListResponse.class);
            } catch (Exception e) {
                Log.v(LOG_TAG, "Exception: " + e.getMessage());
                return null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(ShopListResponse response) {
            super.onPostExecute(response);

            if (response == null || response.getShops() == null || response.getShops().size() == 0) {
                Log.w(LOG_TAG, "No shops");
                return;
            }

            ArrayList<String> domains = new ArrayList<>();

            ArrayList<String> ids = new ArrayList<>();

            for (Shop shop : response.getShops()) {
                domains.add(shop.getDomain());
                ids.add(String.valueOf(shop.getId()));
                Log.v(LOG_TAG, "" + shop.getId() + ": " + shop.getDomain());
            }

            // Entries (domains shown to the user) and entry values (ids as strings) stay
            // index-aligned. For example, a shop with id 7 puts its domain in entries and "7" at
            // the same position in entryValues.
            String[] entries = domains.toArray(new String[domains.size()]);
            String[] entryValues = ids.toArray(new String[ids.size()]);

            excludeShops.setEntries(entries);
            excludeShops.setEntryValues(entryValues);
            excludeShops.refreshSummary();
        }
    }
}
