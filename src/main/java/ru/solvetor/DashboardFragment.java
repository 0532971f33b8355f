/*
 * Shows a paged list of new arrivals on the dashboard. onCreateView checks connectivity, reveals
 * the product section and wires a ProductRecyclerAdapter whose load-more callback starts a
 * SearchProductsTask for the requested page, then asks the adapter for page 1. Each task fetches
 * new_arrivals.php with a page parameter and parses the JSON into a SearchResponse. It tells the
 * adapter when the last page is reached, then appends the products to mProducts, the list the
 * adapter was given.
 */
package ru.solvetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

public class DashboardFragment extends Fragment {
    /**
     * Created only when the product container exists and the device is online; every task
     * dereferences it.
     */
    ProductRecyclerAdapter mProductsAdapter;
    /**
     * Passed to the adapter at construction; tasks append to this same list and then notify the
     * adapter.
     */
    ArrayList<Product> mProducts = new ArrayList<>();

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // When offline only the error view is shown, and the adapter is never created, so no task
        // can run from this view.
        if (!isNetworkAvailable()) {
            rootView.findViewById(R.id.error).setVisibility(View.VISIBLE);
            return rootView;
        }

        View newProductsContainer = rootView.findViewById(R.id.dashboard_new_products);

        // The layout may lack this container, and in that case nothing is loaded.
        if (newProductsContainer != null) {
            newProductsContainer.setVisibility(View.VISIBLE);
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.new_products_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false));

            mProductsAdapter = new ProductRecyclerAdapter(getActivity(), mProducts, recyclerView,
                    new ProductRecyclerAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore(int currentPage) {
                            new SearchProductsTask("new_arrivals.php", currentPage).execute();
                        }
                    });
            recyclerView.setAdapter(mProductsAdapter);
            // Starts paging at page 1; later pages arrive as numbers through onLoadMore.
            mProductsAdapter.loadPage(1);
        }

        return rootView;
    }

    /**
     * True only when an active network exists and reports itself connected; it needs an attached
     * activity, because getActivity is dereferenced.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    protected class SearchProductsTask extends AsyncTask<String, Integer, SearchResponse> {
        private String file;
        private Integer page;

        SearchProductsTask(String file, Integer page) {
            this.file = file;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the fetch; onPostExecute hides the indicator again on
            // every outcome.
            mProductsAdapter.showLoading();
        }

        @Override
        protected SearchResponse doInBackground(String... strings) {
            // A detached fragment skips the request, and the null result then leaves the list
            // untouched.
            if (!isAdded()) return null;

            // Do network requests here
            Map<String, String> params = new HashMap<>();
            params.put("page", String.valueOf(page));
            // For page 2 this builds the path /api/new_arrivals.php with page=2 added by HttpUtil.
            String url = HttpUtil.buildUrl(getActivity(), "/api/" + file, params);

            Gson gson = new Gson();
            SearchResponse response;
            // Any failure while opening, reading or parsing the stream yields null, with no error
            // shown to the user.
            try (InputStreamReader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(reader, SearchResponse.class);
            } catch (Exception e) {
                return null;
            }

            if (response == null) return null;


            // The total is cast to int before comparing: with 3 total pages, the task for page 3
            // marks the last page on the adapter.
            if ((int) response.getTotalPages() == page) {
                mProductsAdapter.setLastPage();
            }

            return response;
        }

        @Override
        protected void onPostExecute(SearchResponse results) {
            super.onPostExecute(results);

            // Hidden before the isAdded check, so the indicator is cleared even when the fragment
            // has been detached.
            mProductsAdapter.hideLoading();

            if (!isAdded()) return;

            if (results == null) {
                return;
            }

            List<Product> products = results.getProducts();
            // A null or empty product list leaves mProducts and the adapter unchanged.
            if (products != null && products.size() != 0) {
                mProducts.addAll(products);
                mProductsAdapter.notifyDataSetChanged();
            }
        }
    }

}
