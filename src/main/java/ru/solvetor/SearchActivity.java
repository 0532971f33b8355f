/*
 * Runs the main search screen. On creation it stores default preferences: a preview flag, and a
 * currency taken from the device locale. When online, it triggers the app rater and starts the
 * notification service if new-post notifications are on and the service is not found running. It
 * also sets up ads. The search form's callback stores the criteria in fields. startSearch then
 * logs them to analytics and either swaps a result fragment into the side pane or opens
 * SearchResultActivity. A refresh request repeats startSearch with the stored fields, so before
 * any search it sends a null query and zero prices.
 */
package ru.solvetor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Currency;
import java.util.Locale;

import ru.solvetor.service.NotificationService;

public class SearchActivity extends AbstractDrawerActivity
        implements SearchFormFragment.Callbacks, SearchResultFragment.OnRefreshSelected {

    private static final String LOG_TAG = "SearchActivity";


    /**
     * True only when the inflated layout has a result_container view, which marks the two-pane
     * variant.
     */
    private boolean mTwoPane;
    private String query;
    private float priceFrom;
    private float priceTo;
    private boolean inStock;
    private boolean isFreeShipping;
    private String sortBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Only a missing key is written, so a preview value already saved is never reset to true.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("preview")) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("preview", true);
            editor.apply();
        }

        if (isNetworkAvailable()) {
            AppRater.app_launched(this);
            // The service is started only when the preference is on and no running
            // NotificationService is found; every other case takes the logging branch.
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .getBoolean("blog_notifications_new_posts", false) && !isNotificationServiceRunning()) {
                Log.v(LOG_TAG, "Service not started. Start again");
                startService(new Intent(getBaseContext(), NotificationService.class));
            } else {
                Log.v(LOG_TAG, "Service already started");
            }
        }

        setupCurrency();

        initAds();

        // In the single-pane layout this view is absent, so mTwoPane stays false and searches open
        // a separate activity.
        if (findViewById(R.id.result_container) != null) {
            mTwoPane = true;
            // A recreated activity keeps the fragment that the pane showed, such as a search's results.
            if (savedInstanceState == null) {
                DashboardFragment fragment = DashboardFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.result_container, fragment).commit();
            }
        }
    }

    private void setupCurrency() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            if (!settings.contains("currency")) {

                // Currency.getInstance throws when the locale has no supported country, for
                // example a language-only locale. The catch below reports this and leaves the key
                // unset, so the lookup runs again on the next launch.
                Currency currency = Currency.getInstance(Locale.getDefault());

                settings.edit().putString("currency", currency.getCurrencyCode()).apply();
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Cannot set currency");
            FirebaseCrash.report(e);
        }
    }

    private void initAds() {
        AdMobManager adMobManager = AdMobManager.getInstance(this);
        adMobManager.displayInstallAd(adMobManager.getHome(), (FrameLayout) findViewById(R.id.container_ad), R.layout.admob_install_small);
        adMobManager.initFullscreen(this);
    }

    @Override
    public void onPressSearchButton(String query, float priceFrom, float priceTo, boolean inStock, boolean isFreeShipping, String sortBy) {
        this.query = query;
        this.priceFrom = priceFrom;
        this.priceTo = priceTo;
        this.inStock = inStock;
        this.isFreeShipping = isFreeShipping;
        this.sortBy = sortBy;

        startSearch();
    }

    private void startSearch() {

        Bundle params = new Bundle();

        // These analytics keys match the extra names used in the single-pane branch, with "mQuery"
        // holding the query text.
        params.putString("mQuery", query);
        params.putFloat("price_from", priceFrom);
        params.putFloat("price_to", priceTo);
        params.putBoolean("in_stock", inStock);
        params.putBoolean("is_free_shipping", isFreeShipping);
        params.putString("sort_by", sortBy);

        mFirebaseAnalytics.logEvent("Search", params);

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            SearchResultFragment fragment = SearchResultFragment.newInstance(query, priceFrom, priceTo, inStock, isFreeShipping, sortBy);
            getSupportFragmentManager().beginTransaction().replace(R.id.result_container, fragment).commit();
        } else {
            // Each search starts a new result activity, and the criteria travel as extras under
            // the same keys.
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("mQuery", query);
            intent.putExtra("price_from", priceFrom);
            intent.putExtra("price_to", priceTo);
            intent.putExtra("in_stock", inStock);
            intent.putExtra("is_free_shipping", isFreeShipping);
            intent.putExtra("sort_by", sortBy);
            startActivity(intent);
        }
    }

    @Override
    public void refreshFragment() {
        startSearch();
    }

    private boolean isNotificationServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list. The service counts as running only when a
            // class name matches exactly.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            // When the check fails, the service is treated as running
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass, so any fragments or base-class handling still receive
        // the result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
