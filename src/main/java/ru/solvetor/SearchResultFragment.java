/*
 * Shows paged product search results for one set of filters and records each successful search in
 * the search-history content provider. The filters arrive through the argument bundle built by
 * newInstance and are copied into fields in onCreateView. That method then either shows an offline
 * error or asks the adapter for page 1. The adapter's load-more callback starts a
 * ProductSearchTask for each page. The task builds the API request from the shared filter fields,
 * appends the parsed products to the list the adapter renders, and calls saveSearchHistory. Errors
 * hide the list and show a message, sometimes with a retry button that asks the host activity to
 * refresh.
 */
package ru.solvetor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvetor.adapter.ProductRecyclerAdapter;
import ru.solvetor.model.Product;
import ru.solvetor.model.SearchResponse;
import ru.solvetor.provider.SolvetorContract;
import ru.solvetor.util.HttpUtil;

public class SearchResultFragment extends Fragment {

    private static final String LOG_TAG = "SearchResultFragment";

    /**
     * Argument keys shared by newInstance and onCreateView. The QUERY key's string value differs
     * from its constant name, so other readers must use the constant rather than the literal.
     */
    public static final String QUERY = "mQuery";
    public static final String SORT_BY = "sort_by";
    public static final String PRICE_FROM = "price_from";
    public static final String PRICE_TO = "price_to";
    public static final String IN_STOCK = "in_stock";
    public static final String IS_FREE_SHIPPING = "is_free_shipping";

    private String mQuery;
    private String mSortBy;
    private float mPriceFrom;
    private float mPriceTo;
    private boolean mInStock;
    private boolean mIsFreeShipping;

    /**
     * Backing list handed to the adapter. Each loaded page is appended in onPostExecute, so it
     * grows across pages and this class never clears it.
     */
    private ArrayList<Product> mProducts = new ArrayList<>();
    private ProductRecyclerAdapter mProductsAdapter;

    private RecyclerView mRecyclerView;

    /**
     * Host activity callback, set in onAttach. The retry button uses it to have the activity
     * rebuild this fragment.
     */
    private OnRefreshSelected mRefresh;
    private LinearLayout mErrorContainer;
    private TextView mErrorView;
    private Button mTryAgainButton;

    public interface OnRefreshSelected {
        public void refreshFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so the later cast and refreshFragment call from the retry button
        // cannot hit a host of the wrong type.
        if (!(activity instanceof OnRefreshSelected)) {
            throw new IllegalStateException("Activity must implement fragment's OnRefreshSelected.");
        }
        mRefresh = (OnRefreshSelected) activity;
    }

    /**
     * Stores the filters as arguments so they survive the system re-creating the fragment.
     * onCreateView reads them back under the same keys.
     */
    public static SearchResultFragment newInstance(String query, float priceFrom, float priceTo, boolean inStock, boolean freeShipping, String sortBy) {
        SearchResultFragment fragment = new SearchResultFragment();

        Bundle args = new Bundle(5);
        args.putString(QUERY, query);
        args.putFloat(PRICE_FROM, priceFrom);
        args.putFloat(PRICE_TO, priceTo);
        args.putBoolean(IN_STOCK, inStock);
        args.putBoolean(IS_FREE_SHIPPING, freeShipping);
        args.putString(SORT_BY, sortBy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns false when there is no active network or it is not connected. It needs the fragment
     * to be attached, since it goes through getActivity().
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        // Filters are re-read from the arguments on every view creation, so the fields always
        // match what newInstance stored.
        mQuery = getArguments().getString(QUERY);
        mPriceFrom = getArguments().getFloat(PRICE_FROM);
        mPriceTo = getArguments().getFloat(PRICE_TO);
        mInStock = getArguments().getBoolean(IN_STOCK);
        mIsFreeShipping = getArguments().getBoolean(IS_FREE_SHIPPING);
        mSortBy = getArguments().getString(SORT_BY);

        // The error views and the list must exist before showError or loadPage below touch them.
        initErrorPage(rootView);
        initListView(rootView);

        setHasOptionsMenu(true);

        if (!this.isNetworkAvailable()) {
            String errorString = getResources().getString(R.string.error_no_internet_connection);
            this.showError(errorString, true);
        } else {
            // Page 1 is requested through the adapter, which initListView built with the listener
            // that runs ProductSearchTask for a given page.
            mProductsAdapter.loadPage(1);
        }
        return rootView;
    }

    private void initErrorPage(View rootView) {
        mErrorView = (TextView) rootView.findViewById(R.id.error);
        mTryAgainButton = (Button) rootView.findViewById(R.id.btn_try_again);
        mErrorContainer = (LinearLayout) rootView.findViewById(R.id.error_container);
        mErrorContainer.setVisibility(View.GONE);

        // Retrying while offline only shows the error again. With a connection, the host activity
        // rebuilds the fragment instead of this fragment reloading itself.
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!isNetworkAvailable()) {
                    String errorString = getResources().getString(R.string.error_no_internet_connection);
                    showError(errorString, true);
                } else {
                    mRefresh.refreshFragment();
                }
            }
        });
    }

    /**
     * Upserts a history row keyed by query text alone. A matching row gets the current filters and
     * its count_updates raised by one (for example 4 becomes 5); otherwise a new row is inserted.
     * The same query with different filters therefore overwrites a single row.
     */
    private void saveSearchHistory() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("query", mQuery);
        contentValues.put("price_from", mPriceFrom);
        contentValues.put("price_to", mPriceTo);
        contentValues.put("in_stock", mInStock);
        contentValues.put("free_shipping", mIsFreeShipping);
        contentValues.put("sort_by", mSortBy);

        ContentResolver contentResolver = getActivity().getContentResolver();
        try (Cursor cursor = contentResolver.query(SolvetorContract.SearchHistoryTable.CONTENT_URI,
                    null,
                    "query=?",
                    new String[]{mQuery},
                    null)) {

            // Only the first matching row is updated if several share the query.
            if (cursor != null && cursor.moveToFirst()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                Integer countUpdates = cursor.getInt(cursor.getColumnIndex("count_updates"));
                countUpdates = countUpdates + 1;
                contentValues.put("count_updates", countUpdates);
                Log.v(LOG_TAG, "Update Search History #" + id + ". Query: " + mQuery);
                contentResolver.update(Uri.parse(SolvetorContract.SearchHistoryTable.CONTENT_ID_URI_BASE + String.valueOf(id)), contentValues, null, null);
                // Returning here skips the insert. The cursor is closed by try-with-resources
                // either way.
                return;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "search() Exception: " + e.getMessage());
            return;
        }
        Log.v(LOG_TAG, "Insert Search History. Query:" + mQuery);
        // Reached only when the lookup found no row. The new row gets no count_updates value from
        // this code.
        contentResolver.insert(SolvetorContract.SearchHistoryTable.CONTENT_URI, contentValues);
    }

    /**
     * Hides the list and shows the message. The retry button appears only when applyShowTryAgain
     * is true, as for network or response errors but not for an empty result.
     */
    private void showError(String errorString, boolean applyShowTryAgain) {
        mRecyclerView.setVisibility(View.GONE);
        mErrorView.setText(errorString);
        if (applyShowTryAgain) {
            mTryAgainButton.setVisibility(View.VISIBLE);
        } else {
            mTryAgainButton.setVisibility(View.GONE);
        }
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    private void initListView(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.posts_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter shares mProducts and calls onLoadMore with a page number. Each call starts a
        // new task for that page.
        mProductsAdapter = new ProductRecyclerAdapter(getContext(), mProducts, mRecyclerView, new ProductRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                new ProductSearchTask(page).execute();
            }
        });
        mRecyclerView.setAdapter(mProductsAdapter);
    }

    /**
     * Loads one results page off the UI thread, reading the filter fields fixed in onCreateView.
     */
    private class ProductSearchTask extends AsyncTask<String, Integer, SearchResponse> {
        private int page;

        public ProductSearchTask(int page) {
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the loading indicator appears before
            // doInBackground starts.
            mProductsAdapter.showLoading();
        }

        @Override
        protected SearchResponse doInBackground(String... args) {
            // Skips the request if the fragment is already detached, since getActivity() below
            // would return null.
            if (!isAdded()) {
                return null;
            }
            // Views may only be changed on the UI thread, so hiding a previous error is posted
            // there.
            if (mErrorContainer != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mErrorContainer.setVisibility(View.GONE);
                    }
                });
            }
            Map<String, String> params = new HashMap<>();
            params.put("q", mQuery);
            params.put("page", String.valueOf(page));
            // Floats are sent in Java's default text form, so 100f becomes "100.0". Booleans are
            // sent as "1" or "0".
            params.put("price_from", String.valueOf(mPriceFrom));
            params.put("price_to", String.valueOf(mPriceTo));
            params.put("in_stock", mInStock ? "1" : "0");
            params.put("free_shipping", mIsFreeShipping ? "1" : "0");
            params.put("sort_by", mSortBy);
            String url = HttpUtil.buildUrl(getActivity(), "/api/products.php", params);
            Gson gson = new Gson();
            SearchResponse response;
            // Network or JSON failures are logged, reported to Firebase crash reporting, and
            // turned into a null result that onPostExecute shows as an error.
            try (InputStreamReader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(reader, SearchResponse.class);
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, LOG_TAG, "Can not read content for url: " + url);
                FirebaseCrash.report(e);
                return null;
            }

            if (response != null) {
                // Marks the adapter's last page when this page reaches or passes the reported
                // total, for example page 3 of 3.
                if (page >= response.getTotalPages()) {
                    mProductsAdapter.setLastPage();
                }
            } else {
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(SearchResponse response) {
            super.onPostExecute(response);

            // The fragment may have been detached while the request ran, and getResources() and
            // the views need it attached.
            if (!isAdded()) {
                return;
            }

            // Hidden before any branch, so the indicator never stays up after a failure or an
            // empty result.
            mProductsAdapter.hideLoading();

            if (response == null) {
                String errorString = getResources().getString(R.string.error_no_response);
                showError(errorString, true);
                return;
            }

            List<Product> products = response.getProducts();

            // Products are appended, not replaced, so pages accumulate. History is saved on every
            // non-empty page, so each later page goes through the update branch and raises
            // count_updates again.
            if (products.size() != 0) {
                mProducts.addAll(products);
                mProductsAdapter.notifyDataSetChanged();
                saveSearchHistory();
            } else {
                // An empty page shows a not-found message without a retry button.
                String errorString = getResources().getString(R.string.products_not_found);
                showError(errorString, false);
            }
        }
    }
}
