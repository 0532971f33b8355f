/*
 * Shows search results by placing a SearchResultFragment, built from the launching intent's
 * extras, into the content area. refreshFragment rebuilds it from the same extras. On large
 * screens in landscape the activity closes itself at once, and a loaded interstitial ad is shown
 * before the content is set up.
 */
package ru.solvetor;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;

public class SearchResultActivity extends AbstractDrawerActivity implements SearchResultFragment.OnRefreshSelected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        upHome  = true;
        upTitle = getString(R.string.title_activity_search);

        setContentView(R.layout.activity_search_result);

        // close on large screens in landscape orientation
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isLarge() ) {
            // Returns right after finish() so no ad is shown and no fragment is added.
            finish();

            return;
        }

        InterstitialAd fullscreen = AdMobManager.getInstance(this).getFullscreen();
        if( fullscreen != null && fullscreen.isLoaded() ) {
            // Shown only when already loaded, after which another load is requested.
            fullscreen.show();

            AdMobManager.getInstance(this).reloadFullscreen(this);
        }

        // Added only on first creation. After recreation the fragment manager restores the
        // existing fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            SearchResultFragment fragment = SearchResultFragment.newInstance(getIntent().getStringExtra("mQuery"),
                    getIntent().getFloatExtra("price_from", 0), getIntent().getFloatExtra("price_to", 0),
                    getIntent().getBooleanExtra("in_stock", false), getIntent().getBooleanExtra("is_free_shipping", false),
                    getIntent().getStringExtra("sort_by"));
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }

        setDrawerToFront();
    }

    @Override
    public void refreshFragment() {
        // Builds a new fragment from the same intent extras and replaces the current one with it.
        SearchResultFragment fragment = SearchResultFragment.newInstance(getIntent().getStringExtra("mQuery"),
                getIntent().getFloatExtra("price_from", 0), getIntent().getFloatExtra("price_to", 0),
                getIntent().getBooleanExtra("in_stock", false), getIntent().getBooleanExtra("is_free_shipping", false),
                getIntent().getStringExtra("sort_by"));

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }
}
