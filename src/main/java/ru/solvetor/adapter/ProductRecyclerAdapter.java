/*
 * Shows product results in a RecyclerView that loads more pages as the user scrolls. A null
 * placeholder stands for the spinner row, and a page counter tracks loading. A scroll listener
 * asks OnLoadMoreListener for the next page once the last visible row is within five of the end,
 * unless a load is pending or the last page was reached. Each ProductHolder fills in name, shop,
 * price, shipping, stock and logo, and opens the product on tap. It also offers a bookmark star
 * and, outside English locales, a translate button. The star flips locally at once while
 * BookmarkAsyncTask posts the change, and TranslateAsyncTask writes a translated name back only if
 * the holder still shows the same product.
 */
package ru.solvetor.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import ru.solvetor.Constants;
import ru.solvetor.R;
import ru.solvetor.model.Product;
import ru.solvetor.model.TranslateResponse;
import ru.solvetor.util.General;
import ru.solvetor.util.HttpUtil;
import ru.solvetor.util.PriceUtils;

public class ProductRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ProductRecyclerAdapter";
    /**
     * The empty list from the initializer is replaced by the constructor's argument. From then on
     * the adapter edits the caller's list in place.
     */
    private List<Product> mProducts = new ArrayList<>();
    private Context mContext;
    /**
     * Rows ahead of the end that trigger a load. With 40 items and the last visible position at
     * 35, 40 <= 35 + 5 holds, so the next page is requested.
     */
    private int mVisibleThreshold = 5;
    private int mLastVisibleItem;
    private boolean mIsLoading;
    private boolean mIsLastPage;
    private int mPage = 1;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener mOnLoadMoreListener;

    public ProductRecyclerAdapter(Context context, List<Product> products, RecyclerView recyclerView, OnLoadMoreListener onLoadMoreListener) {
        this.mContext = context;
        this.mProducts = products;
        this.mOnLoadMoreListener = onLoadMoreListener;
        initLoadMore(recyclerView);
    }

    private void initLoadMore(RecyclerView recyclerView) {
        // Needs a LinearLayoutManager already set on the RecyclerView, because the listener reads
        // it on every scroll event.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mIsLastPage) return;
                int totalItemCount = linearLayoutManager.getItemCount();
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Only !mIsLoading holds back repeat requests, so showLoading has to run before
                // further scroll events. Otherwise every event near the end raises mPage again.
                if (!mIsLoading && totalItemCount <= (mLastVisibleItem + mVisibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        // Raised before the call, so the listener gets the page to fetch: from 1,
                        // the first trigger sends 2.
                        mPage++;
                        mOnLoadMoreListener.onLoadMore(mPage);
                    }
                }
            }
        });
    }


    /**
     * Reached only through loadPage(1). The list is emptied, and paging restarts at 1 with the
     * last-page flag cleared.
     */
    private void clear() {
        mProducts.clear();
        mIsLastPage = false;
        mPage = 1;
        notifyDataSetChanged();
    }

    /**
     * Pages other than 1 go straight to the listener without updating mPage.
     */
    public void loadPage(int page) {
        // A page-1 request empties the list and resets the last-page flag and the page counter.
        if (page == 1) {
            clear();
        }
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore(page);
        }
    }

    /**
     * The null entry becomes the spinner row at the end. mIsLoading blocks the scroll listener
     * until hideLoading.
     */
    public void showLoading() {
        mIsLoading = true;
        mProducts.add(null);
        notifyItemInserted(mProducts.size() - 1);
    }

    /**
     * Must follow a showLoading, because it removes whatever entry is last. The notified index is
     * the size after removal, which is the removed row's former position.
     */
    public void hideLoading() {
        mIsLoading = false;
        mProducts.remove(mProducts.size() - 1);
        notifyItemRemoved(mProducts.size());
    }

    public void setLastPage() {
        mIsLastPage = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new ProductHolder(LayoutInflater.from(mContext).inflate(R.layout.product_list_item, parent, false));
        } else if (viewType == VIEW_TYPE_LOADING) {
            return new LoaderHolder(LayoutInflater.from(mContext).inflate(R.layout.product_progress_item, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductHolder) {
            ProductHolder productHolder = (ProductHolder) holder;
            productHolder.initProductHolder(mProducts.get(position));
        } else if (holder instanceof LoaderHolder) {
            LoaderHolder loaderHolder = (LoaderHolder) holder;
            loaderHolder.setIntermediate();
        }
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are the placeholders from showLoading.
        return mProducts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public class ProductHolder extends RecyclerView.ViewHolder {

        View holderView;
        TextView name;
        TextView shipping;
        TextView shop;
        TextView price;
        TextView stock;
        ImageButton addToBookmark;
        ImageView listImage;
        View transNameContainer;
        View transNameProgress;
        TextView transName;
        View transNameBtn;
        Product product;
        /**
         * Language of the current locale, read once per holder. Any value other than "en" shows
         * the translate button.
         */
        String lang;

        ProductHolder(View itemView) {
            super(itemView);
            this.transNameBtn = itemView.findViewById(R.id.btn_translate_name);
            this.transNameContainer = itemView.findViewById(R.id.container_translated_name);
            this.transNameProgress = itemView.findViewById(R.id.translated_name_progress);
            this.transName = (TextView) itemView.findViewById(R.id.name_translated);
            this.addToBookmark = (ImageButton) itemView.findViewById(R.id.addToBookmark);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.shop = (TextView) itemView.findViewById(R.id.shop);
            this.price = (TextView) itemView.findViewById(R.id.price);
            this.shipping = (TextView) itemView.findViewById(R.id.shipping);
            this.stock = (TextView) itemView.findViewById(R.id.stock);
            listImage = (ImageView) itemView.findViewById(R.id.list_image);
            try {
                // If reading the locale throws, "en" is used, and that hides the translate button.
                lang = mContext.getResources().getConfiguration().locale.getLanguage();
            } catch (Exception e) {
                lang = "en";
            }
            // Initialises the shared image loader with default settings each time a holder is
            // created, before any logo is displayed.
            Constants.imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
            holderView = itemView;
            // The tag lets code holding only the row view reach its holder.
            holderView.setTag(ProductHolder.this);
            holderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the product field at click time, so a recycled row opens the product
                    // bound to it last.
                    General.goToProduct(mContext, product);
                }
            });
        }

        /**
         * Runs on every bind, including rebinds of recycled holders, so each view is set in all
         * branches to replace what the previous product left.
         */
        void initProductHolder(Product product) {
            this.product = product;
            // The current state is read from the drawable on the button, not from
            // product.isBookmark(). The flag, icon and toast change at once, before the request. A
            // failed request reverts the flag and the icon.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageButton ibClick = (ImageButton) view;
                    // Drawables loaded from the same resource share a ConstantState, so equality
                    // means the button currently shows the enabled star.
                    if (ibClick.getDrawable().getConstantState().equals(view.getResources().getDrawable(R.drawable.favourite_star_enabled).getConstantState())) {
                        product.setBookmark(false);
                        ibClick.setImageDrawable(view.getResources().getDrawable(R.drawable.favourite_star_disabled));
                        Toast.makeText(view.getContext(), R.string.bookmark_product_deleted, Toast.LENGTH_SHORT).show();
                        // The action string is sent as the request's action and also tells
                        // onPostExecute which state to restore if the request fails.
                        new BookmarkAsyncTask(product).execute("remove");
                    } else {
                        product.setBookmark(true);
                        ibClick.setImageDrawable(view.getResources().getDrawable(R.drawable.favourite_star_enabled));
                        Toast.makeText(view.getContext(), R.string.bookmark_product_added, Toast.LENGTH_SHORT).show();
                        new BookmarkAsyncTask(product).execute("add");
                    }
                }
            };
            // The translate views may be missing from the layout. When the button is offered, the
            // container, spinner and result are hidden again so a recycled row drops an earlier
            // translation.
            if (transNameBtn != null) {
                if (!lang.equals("en")) {
                    transNameBtn.setVisibility(View.VISIBLE);
                    transNameContainer.setVisibility(View.GONE);
                    transNameProgress.setVisibility(View.GONE);
                    transName.setVisibility(View.GONE);
                    transNameBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A new task is started on each tap. It captures this holder and the
                            // product it shows at that moment.
                            TranslateAsyncTask translateTask = new TranslateAsyncTask(ProductHolder.this);
                            translateTask.execute();
                        }
                    });
                } else {
                    transNameBtn.setVisibility(View.GONE);
                }
            }
            if (addToBookmark != null)
                addToBookmark.setOnClickListener(clickListener);
            holderView.setTag(ProductHolder.this);
            if (addToBookmark != null)
                addToBookmark.setTag(getAdapterPosition());
            if (addToBookmark != null) {
                // The star's first state comes from the product flag. Later taps read the drawable
                // instead.
                if (product.isBookmark()) {
                    addToBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favourite_star_enabled));
                } else {
                    addToBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.favourite_star_disabled));
                }
            }
            if (product.getNameHighlight() != null) {
                // A highlighted name is HTML and is rendered as such; otherwise the plain name is
                // used.
                name.setText(Html.fromHtml(product.getNameHighlight()));
            } else {
                name.setText(product.getName());
            }
            shop.setText(product.getShop());
            float priceVal = product.getPrice();
            String currencyVal = product.getCurrency();
            // A price of exactly 0 shows the contact-price text instead of a formatted amount.
            String priceStr = priceVal == 0
                    ?
                    mContext.getResources().getString(R.string.contact_price)
                    :
                    PriceUtils.format(priceVal, currencyVal, mContext);
            price.setText(priceStr);
            // A null or unknown shipping value leaves the field empty, which also clears the
            // previous product's text.
            String shippingStr = "";
            String shippingProduct = product.getShipping();
            if (shippingProduct != null) {
                if (shippingProduct.equals("free")) {
                    shippingStr = mContext.getResources().getString(R.string.free_shipping);
                } else if (shippingProduct.equals("paid")) {
                    shippingStr = mContext.getResources().getString(R.string.paid_shipping);
                } else if (shippingProduct.equals("free_paid")) {
                    shippingStr = mContext.getResources().getString(R.string.free_paid_shipping);
                }
            }
            shipping.setText(shippingStr);

            String inStock = product.isInStock() ? mContext.getResources().getString(R.string.product_status_in_stock) : mContext.getResources().getString(R.string.product_status_out_of_stock);
            stock.setText(inStock);
            // With no logo URL or no image view, the image is left unchanged.
            if (listImage != null && product.getLogoUrl() != null) {
                Constants.imageLoader.displayImage(product.getLogoUrl(), listImage, Constants.displayImageOptions);
            }
        }
    }

    /**
     * Holder and product are captured when the task is made. onPostExecute compares the product
     * reference to detect that the holder was rebound.
     */
    public class TranslateAsyncTask extends AsyncTask<String, Integer, TranslateResponse> {
        ProductHolder holder;
        Product product;

        public TranslateAsyncTask(ProductHolder holder) {
            this.holder = holder;
            this.product = holder.product;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request: the button hides and the spinner appears
            // inside the container.
            holder.transNameBtn.setVisibility(View.GONE);
            holder.transNameContainer.setVisibility(View.VISIBLE);
            holder.transNameProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected TranslateResponse doInBackground(String... args) {
            Map<String, String> params = new HashMap<>();
            // The text is read from the name view, so a highlighted name is sent as its rendered
            // text rather than as HTML.
            params.put("text", holder.name.getText().toString());
            params.put("from_lang", "en");
            // The source language is fixed to English. The target is read from the locale again
            // here, not taken from holder.lang.
            params.put("to_lang", mContext.getResources().getConfiguration().locale.getLanguage());

            String url = HttpUtil.buildUrl(mContext, "/api/translate.php", params);
            Gson gson = new Gson();
            TranslateResponse result = null;
            // try-with-resources closes the reader and its stream. Any failure, from the network
            // or the parsing, leaves result null.
            try (InputStreamReader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
                result = gson.fromJson(reader, TranslateResponse.class);
            } catch (Exception e) {
                // a failed request leaves the result null, shown as "no response"
            }
            return result;
        }

        @Override
        protected void onPostExecute(TranslateResponse result) {
            // A holder recycled for another product meanwhile is left as its new bind set it.
            if (holder.product != product) {
                return;
            }

            // Both branches hide the spinner and show the text view, with either the translation
            // or the no-response message.
            if (result == null) {
                holder.transNameProgress.setVisibility(View.GONE);
                holder.transName.setText(holder.transName.getContext().getString(R.string.error_no_response));
                holder.transName.setVisibility(View.VISIBLE);
            } else {
                holder.transNameProgress.setVisibility(View.GONE);
                holder.transName.setText(result.getTransText());
                holder.transName.setVisibility(View.VISIBLE);
            }
        }

    }

    public class LoaderHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoaderHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.product_result_progress);
        }

        /**
         * The spinner is made visible on each bind of the loading row.
         */
        public void setIntermediate() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts one add or remove of one product's bookmark. It returns true when the request
     * completes and false when anything throws.
     */
    public class BookmarkAsyncTask extends AsyncTask<String, Integer, Boolean> {

        private Product product;
        private boolean adding;

        BookmarkAsyncTask(Product product) {
            this.product = product;
        }

        @Override
        protected Boolean doInBackground(String... action) {
            // The URL is built with no parameters; the bookmark fields are sent in the POST body
            // instead.
            String url = HttpUtil.buildUrl(mContext, "/api/bookmark.php", new HashMap<String, String>());
            Map<String, String> params = new HashMap<>();
            params.put("action", action[0]);
            // Records the action so a failure restores the earlier state: a failed "add" sets the
            // flag back to false, and a failed "remove" sets it back to true.
            adding = action[0].equals("add");
            params.put("product_id", product.getId());
            // For object values, String.valueOf writes null as the text "null" instead of
            // throwing.
            params.put("product_short_url", String.valueOf(product.getShortUrl()));
            params.put("product_name", String.valueOf(product.getName()));
            params.put("product_price", String.valueOf(product.getPrice()));
            params.put("product_logo",  String.valueOf(product.getLogoUrl()));
            params.put("product_in_stock", String.valueOf(product.isInStock()));
            params.put("parser", String.valueOf(product.getParser()));
            params.put("shop", product.getShop());
            try {
                // The timeout is passed straight to setConnectTimeout, so it is in milliseconds.
                // Only connecting is bounded, because no read timeout is set.
                String result = post(url, HttpUtil.urlEncodeUTF8(params), 10000);
                // The response is only printed. Any request that completes without throwing counts
                // as saved, whatever the body says.
                System.out.println(result);
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "Can not " + action[0] + " bookmark. Url: " + url + ". Params: " + HttpUtil.urlEncodeUTF8(params));
                FirebaseCrash.report(e);
                // onPostExecute reverts the bookmark on false.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // The site kept the state from before this action, so the flag and the star go back to
            // it.
            if (!saved) {
                product.setBookmark(!adding);
                // Redrawing all rows rebinds this product, so its star is set again from the
                // restored flag.
                notifyDataSetChanged();
            }
        }

        /**
         * Sends params as the request body and returns the whole response as one string, or null
         * when the body is empty. params should be URL-encoded ASCII, because writeBytes keeps
         * only the low byte of each char.
         */
        public String post(String urlString, String params, int timeout) throws Exception {
            HttpURLConnection httpConn = null;
            DataOutputStream dos = null;
            InputStream inputStream = null;
            String response = null;
            try {
                URL url = new URL(urlString);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setConnectTimeout(timeout);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConn.setRequestProperty("charset", "utf-8");
                // Counted in bytes. For ASCII text this matches the bytes writeBytes sends.
                httpConn.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));

                dos = new DataOutputStream(httpConn.getOutputStream());
                dos.writeBytes(params);
                dos.flush();

                // HttpURLConnection throws here on error statuses, so a server error reaches the
                // caller's catch and counts as a failure.
                inputStream = httpConn.getInputStream();
                // "\\A" matches only at the start of input, so the single token read is the whole
                // body.
                Scanner s = new Scanner(inputStream).useDelimiter("\\A");
                response = s.hasNext() ? s.next() : null;
            } finally {
                // Runs on success and failure alike. Exceptions still propagate after the streams
                // are closed and the connection is dropped.
                if (dos != null) {
                    dos.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            return response;
        }
    }

    /**
     * Receives the page number to fetch, either the raised counter or the page given to loadPage.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }
}
