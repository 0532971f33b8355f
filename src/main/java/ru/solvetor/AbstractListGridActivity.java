/*
 * Drives one paged product listing. onCreate builds the frame, finds the error views and picks the
 * layout manager, then either shows the no-connection error or calls loadFirstPage. Each page the
 * adapter asks for runs as a ProductsTask. The task fetches the API file with a page parameter,
 * parses the JSON into a SearchResponse with Gson, then appends the products to mProducts, which
 * the adapter shares, or shows an error. The try-again button repeats the connection check and
 * restarts from page 1.
 */
package ru.solvetor;

import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvetor.adapter.ProductRecyclerAdapter;
import ru.solvetor.model.Product;
import ru.solvetor.model.SearchResponse;
import ru.solvetor.util.HttpUtil;

/**
 * Lists the products of one site API file page by page: a list on phones, a grid of two columns on
 * large screens. Subclasses call onCreate(layout, file) after super.onCreate.
 */
public abstract class AbstractListGridActivity extends AbstractDrawerActivity {

    /**
     * Set once in onCreate and read by every ProductsTask to build its URL, so it must be set
     * before the first load.
     */
    private String mFile;
    /**
     * Cleared in place by loadFirstPage and appended to by tasks, so every adapter built over it
     * sees the same instance.
     */
    private ArrayList<Product> mProducts = new ArrayList<>();
    private ProductRecyclerAdapter mProductsAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayout mErrorContainer;
    private TextView mErrorView;
    private Button mTryAgainButton;

    /**
     * The layout must hold posts_recycler, error_container, error and btn_try_again; file is the
     * name under /api/, for example "top_products.php".
     */
    protected void onCreate(int layout, String file) {
        // The overridden setContentView wraps layout in the drawer frame, so the lookups below
        // find views of both.
        setContentView(layout);
        mFile = file;

        mErrorContainer = (LinearLayout) findViewById(R.id.error_container);
        mErrorView = (TextView) findViewById(R.id.error);
        mTryAgainButton = (Button) findViewById(R.id.btn_try_again);
        mErrorContainer.setVisibility(View.GONE);

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again on each tap, so a device still offline gets the same error instead
                // of a failed request.
                if (!isNetworkAvailable()) {
                    showError(getString(R.string.error_no_internet_connection), true);
                } else {
                    loadFirstPage();
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.posts_recycler);
        // GridLayoutManager is a LinearLayoutManager, as the adapter's paging needs.
        mRecyclerView.setLayoutManager(isLarge()
                ? new GridLayoutManager(this, 2)
                : new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_internet_connection), true);
        } else {
            loadFirstPage();
        }
    }

    /**
     * A new adapter over the emptied list, which loads page 1.
     */
    private void loadFirstPage() {
        mProducts.clear();
        // Removes every scroll listener left on the recycler, so listeners from an earlier try do
        // not stay attached beside the new adapter's.
        mRecyclerView.clearOnScrollListeners();
        mProductsAdapter = new ProductRecyclerAdapter(this, mProducts, mRecyclerView, new ProductRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // Each requested page gets its own task; execute runs tasks one after another on
                // AsyncTask's default serial executor.
                new ProductsTask(page).execute();
            }
        });
        mRecyclerView.setAdapter(mProductsAdapter);
        mProductsAdapter.loadPage(1);
    }

    /**
     * applyShowTryAgain is false only for an empty first page, and true after a connection or
     * response failure.
     */
    private void showError(String errorString, boolean applyShowTryAgain) {
        mRecyclerView.setVisibility(View.GONE);
        mErrorView.setText(errorString);
        mTryAgainButton.setVisibility(applyShowTryAgain ? View.VISIBLE : View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches one page in the background and updates the views in onPreExecute and onPostExecute,
     * which run on the UI thread.
     */
    private class ProductsTask extends AsyncTask<String, Integer, SearchResponse> {
        private int page;

        ProductsTask(int page) {
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Undoes any earlier showError before the loading row is shown.
            mErrorContainer.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mProductsAdapter.showLoading();
        }

        @Override
        protected SearchResponse doInBackground(String... args) {
            // Only page is added here; buildUrl appends the API key, currency and excluded shops,
            // so page 2 of top_products.php gives the site URL, then
            // /api/top_products.php?page=2&api_key=… and the rest.
            Map<String, String> params = new HashMap<>();
            params.put("page", String.valueOf(page));
            String url = HttpUtil.buildUrl(AbstractListGridActivity.this, "/api/" + mFile, params);

            SearchResponse response;
            // Any failure, whether network, an HTTP error status or malformed JSON, becomes null,
            // which onPostExecute shows as no response.
            try (InputStreamReader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = new Gson().fromJson(reader, SearchResponse.class);
            } catch (Exception e) {
                return null;
            }

            // For example, with totalPages 3, page 3 marks the end and scrolling asks no more.
            if (response != null && page >= response.getTotalPages()) {
                mProductsAdapter.setLastPage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(SearchResponse response) {
            super.onPostExecute(response);
            // The loading row is removed in every outcome, before any error is shown.
            mProductsAdapter.hideLoading();

            if (response == null) {
                showError(getString(R.string.error_no_response), true);
                return;
            }

            List<Product> products = response.getProducts();
            // An empty or missing list on a later page is ignored and the loaded items stay; only
            // page 1 counts as products not found.
            if (products != null && products.size() != 0) {
                mProducts.addAll(products);
                mProductsAdapter.notifyDataSetChanged();
            } else if (page == 1) {
                showError(getString(R.string.products_not_found), false);
            }
        }
    }
}
