/*
 * Lists deals in an endless-scroll RecyclerView. onCreate prepares the error panel and the
 * recycler, then starts a DealsTask if the device is online. DealsTask fetches deals.php for
 * currentPage, sets isLastPage once that page reaches the total, and on the UI thread appends the
 * deals to items, the list DealsRecyclerAdapter reads. The scroll listener advances currentPage
 * when the item count grows and starts the next task near the end of the list. Failures go to
 * showError, which uses the error panel when present and a toast otherwise.
 */
package ru.solvetor;

import android.app.Activity;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvetor.model.Deal;
import ru.solvetor.model.DealResponse;
import ru.solvetor.util.General;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.util.HumanTime;
import ru.solvetor.util.PriceUtils;

public class DealsActivity extends AbstractDrawerActivity {
    private static final String DEBUG_TAG = "DealsActivity";
    /**
     * Kept so the background task can build its URL from this activity.
     */
    private Activity activity;
    private RecyclerView mRecycler;
    private DealsRecyclerAdapter dRecyclerAdapter;
    private LinearLayout errorContainer;
    private TextView error;
    private Button tryAgain;

    /**
     * Read by DealsTask on its background thread and advanced only by the scroll listener, so each
     * new task requests the page after the last one that arrived.
     */
    private Integer currentPage = 1;
    /**
     * The same list object the adapter holds; tasks append to it and then notify the adapter.
     */
    private ArrayList<Deal> items = new ArrayList<>();
    /**
     * When non-null, it is shown while a task runs and hidden once the task finishes.
     */
    protected View mFooterView;
    /**
     * Set by DealsTask when the fetched page reaches the total; once true, the scroll listener
     * returns early and no further pages are requested.
     */
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_deals);
        activity = this;
        // Both views must exist before any showError call, which hides mRecycler.
        initErrorPage();
        initRecyclerView();


        // Offline, only the error panel with a retry button appears, and no request is made.
        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_internet_connection), true);
            return;
        }

        new DealsTask().execute();
    }

    private void initRecyclerView() {

        // The shared image loader must be configured before any deal row binds its logo.
        Constants.imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        mRecycler = (RecyclerView) findViewById(R.id.deals_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext(), LinearLayout.VERTICAL, false);
        mRecycler.setLayoutManager(linearLayoutManager);

        dRecyclerAdapter = new DealsRecyclerAdapter(items);
        mRecycler.setAdapter(dRecyclerAdapter);

        // While loading is true, any growth of the item count past previousTotal counts as a page
        // arriving and advances currentPage. The count includes the loading row, so previousTotal
        // starts at 1, the adapter holding only that row while page 1 loads.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int previousTotal = 1;
            private boolean loading = true;
            // Extra rows kept beyond the visible ones; the next page is requested once the user is
            // within this many rows of the end.
            private int visibleThreshold = 5;
            int visibleItemCount, totalItemCount, firstVisibleItem;

            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }

            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);


                visibleItemCount = mRecycler.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // After the last page, neither currentPage nor loading changes any more.
                if (isLastPage) {
                    return;
                }

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // With 20 deals plus the loading row (21 items), 6 rows visible and the first
                // visible at 10: 21 - 6 = 15 <= 10 + 5 = 15, so the next page is fetched.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    new DealsTask().execute();
                    // Set right after starting the task, so only one request is in flight until
                    // the item count grows.
                    loading = true;
                }
            }
        });

    }

    /**
     * Holds the views for one deal row. The deal is replaced on every bind, and the click handler
     * reads the field at click time, so a recycled row opens the deal it currently shows.
     */
    private class DealsHolder extends RecyclerView.ViewHolder {
        private Deal deal;

        private View holder;
        private TextView name;
        private TextView shop;
        private TextView discount;
        private TextView type;
        private TextView timeleft;
        private TextView bought;
        private TextView price;
        private TextView realprice;
        private TextView boughtcount;
        private ImageView image;

        public DealsHolder(View itemView) {
            super(itemView);
            holder = itemView;
            name = (TextView) holder.findViewById(R.id.deal_item_textview_name);
            shop = (TextView) holder.findViewById(R.id.deal_item_textview_shop);
            discount = (TextView) holder.findViewById(R.id.deal_item_textview_discount);
            type = (TextView) holder.findViewById(R.id.deal_item_textview_type);
            timeleft = (TextView) holder.findViewById(R.id.deal_item_textview_time_left);
            bought = (TextView) holder.findViewById(R.id.deal_item_textview_bought);
            price = (TextView) holder.findViewById(R.id.deal_item_textview_price);
            realprice = (TextView) holder.findViewById(R.id.deal_item_textview_real_price);
            boughtcount = (TextView) holder.findViewById(R.id.deal_item_textview_boughtcount);

            image = (ImageView) holder.findViewById(R.id.deal_item_image);

        }

        public void setDeal(Deal dl) {
            deal = dl;
        }

        /**
         * Installed again on every bind, replacing the previous listener.
         */
        public void setOnViewClickListener() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    General.goToDeal(v.getContext(), deal);
                }
            });
        }

        /**
         * Needs setDeal first, since every field is read from deal.
         */
        public void bindHolderbyDeal() {
            name.setText(deal.getName());
            shop.setText(deal.getShop());
            type.setText(deal.getType());

            // A time left of 0 hides the field, and any other value shows it again on a recycled
            // row. It is multiplied by 1000 before HumanTime.exactly, so 90 becomes 90000.
            if (deal.getTimeLeft() != 0) {
                timeleft.setVisibility(View.VISIBLE);
                timeleft.setText(getResources().getString(R.string.lebel_time_left) + ": " + HumanTime.exactly(deal.getTimeLeft() * 1000, getBaseContext()));
            } else {
                timeleft.setVisibility(View.GONE);
            }

            // A count of 0 hides both the label and the number; any other value shows both again,
            // which resets recycled rows.
            if (deal.getBought() != 0) {
                bought.setVisibility(View.VISIBLE);
                boughtcount.setVisibility(View.VISIBLE);
                bought.setText(getResources().getString(R.string.lebel_bought) + " ");
                boughtcount.setText(String.format("%d", deal.getBought()));
            } else {
                bought.setVisibility(View.GONE);
                boughtcount.setVisibility(View.GONE);
            }

            // The discount is rounded to whole percent, so 37.6 shows as "38%".
            discount.setText(getResources().getString(R.string.lebel_discount) + ": " + String.format("%.0f%%", deal.getDiscount()));
            price.setText(PriceUtils.format(deal.getPrice(), deal.getCurrency(), getBaseContext()));

            realprice.setText(PriceUtils.format(deal.getRealPrice(), deal.getCurrency(), getBaseContext()));
            // Adding the strike-through with OR keeps the flag set no matter how often a row is
            // rebound.
            realprice.setPaintFlags(realprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The logo is loaded only when the row has an image view and the deal has a logo URL.
            if (image != null && deal.getLogoUrl() != null)
                Constants.imageLoader.displayImage(deal.getLogoUrl(), image, Constants.displayImageOptions);

        }

    }

    /**
     * The trailing row that shows a progress bar at the end of the list.
     */
    public class LoaderDealsHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoaderDealsHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.product_result_progress);
        }

        public void setIntermediate() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shares its list with items and reports one more position than there are deals, for the
     * loading row.
     */
    private class DealsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Deal> itemList;
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        public DealsRecyclerAdapter(List<Deal> itemList) {
            this.itemList = itemList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deal_list_item, parent, false);
                return new DealsHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.product_progress_item, parent, false);
                return new LoaderDealsHolder(view);
            }

            // Unreachable in practice, since getItemViewType only ever returns the two types
            // above.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DealsHolder) {
                DealsHolder genericViewHolder = (DealsHolder) holder;
                genericViewHolder.setDeal(itemList.get(position));
                genericViewHolder.setOnViewClickListener();
                genericViewHolder.bindHolderbyDeal();

            } else if (holder instanceof LoaderDealsHolder) {
                LoaderDealsHolder loadingViewHolder = (LoaderDealsHolder) holder;
                loadingViewHolder.setIntermediate();
            }
        }

        @Override
        public int getItemCount() {
            // The loading row is always counted: 20 deals give 21 positions, with index 20 being
            // the loader, even after the last page.
            return itemList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last deal is the loading row; for an empty list that
            // is position 0.
            return position == itemList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }
    }

    /**
     * If the layout lacks the container, the method stops here and showError falls back to a
     * toast. Retry starts a new task for the current page.
     */
    private void initErrorPage() {
        errorContainer = (LinearLayout) findViewById(R.id.error_container);
        error = (TextView) findViewById(R.id.error);
        tryAgain = (Button) findViewById(R.id.btn_try_again);
        if (errorContainer == null) return;

        errorContainer.setVisibility(View.GONE);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DealsTask().execute();
            }
        });
    }

    /**
     * With the panel, the message replaces the list and the retry button follows showRetry;
     * without it, only a toast appears.
     */
    private void showError(String message, boolean showRetry) {
        if (errorContainer != null) {
            errorContainer.setVisibility(View.VISIBLE);
            error.setText(message);

            if (showRetry) {
                tryAgain.setVisibility(View.VISIBLE);
            } else {
                tryAgain.setVisibility(View.GONE);
            }

            mRecycler.setVisibility(View.GONE);
        } else {
            showToast(this, message);
        }
    }

    private class DealsTask extends AsyncTask<String, Integer, DealResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected DealResponse doInBackground(String... strings) {
            // Do network requests here
            Map<String, String> params = new HashMap<>();
            // Reads currentPage when the task runs, so the scroll listener's increment decides
            // which page is fetched.
            params.put("page", String.valueOf(currentPage));
            String url = HttpUtil.buildUrl(activity, "/api/deals.php", params);

            Gson gson = new Gson();
            DealResponse response;
            // Any failure in opening, reading or parsing the stream turns into null, which
            // onPostExecute reports as no response.
            try (InputStreamReader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                response = gson.fromJson(reader, DealResponse.class);
            } catch (Exception e) {
                return null;
            }

            if (response == null) return null;

            // Uses >=, so with 3 total pages, page 3 sets isLastPage, and so does any total below
            // the current page.
            if (currentPage >= response.getTotalPages())
                isLastPage = true;
            return response;
        }

        @Override
        protected void onPostExecute(DealResponse results) {
            super.onPostExecute(results);

            if (mFooterView != null) {
                mFooterView.setVisibility(View.GONE);
            }

            // A missing response shows the no-response message with a retry button.
            if (results == null) {
                showError(getString(R.string.error_no_response), true);
                return;
            }

            String error = results.getErrorMessage();

            // A server error message shows without retry, but processing continues: any deals in
            // the same response are still appended, and that hides the panel again.
            if (error != null && error.trim().length() > 0) {
                showError(error, false);
            }

            List<Deal> deals = results.getDeals();
            // An empty or missing deal list shows "not found" with retry, and this applies to
            // later pages too, replacing the list that is already loaded.
            if (deals != null && deals.size() != 0) {
                for (Deal dl : deals) {
                    items.add(dl);
                }

                dRecyclerAdapter.notifyDataSetChanged();

                if (errorContainer != null) {
                    errorContainer.setVisibility(View.GONE);
                    mRecycler.setVisibility(View.VISIBLE);
                }
            } else {
                showError(getString(R.string.products_not_found), true);
            }
        }
    }
}
