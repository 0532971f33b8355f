/*
 * Lists blog posts page by page, with a category spinner in the toolbar. onCreate prepares the
 * error panel and the RecyclerView, then starts CategoriesTask if a network is available. The
 * first successful result builds the spinner, and choosing a spinner entry clears the list and
 * asks the adapter for page 1. The adapter requests pages through its OnLoadMoreListener, and each
 * request starts a PostsTask. That task fetches either recent posts or one category's posts and
 * appends them to mPosts, the list the adapter shows. The id of the first post in the unfiltered
 * list is saved in shared preferences, and onResume reloads page 1 when the saved id differs from
 * the first post shown.
 */
package ru.solvetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvetor.adapter.PostRecyclerAdapter;
import ru.solvetor.model.Post;
import ru.solvetor.model.PostCategory;
import ru.solvetor.model.PostCategoryListResponse;
import ru.solvetor.model.PostListResponse;
import ru.solvetor.util.HttpUtil;

public class PostsActivity extends AbstractDrawerActivity {

    private static final String LOG_TAG = "PostsActivity";

    /**
     * Shared-preferences key for the id of the first post in the unfiltered list. PostsTask writes
     * it and onResume reads it.
     */
    public static final String KEY_LAST_POST_ID = "last_post_id";

    private RecyclerView mRecycler;
    private PostRecyclerAdapter mPostsAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * The page most recently requested. Each PostsTask sets it, and the try-again button and
     * category changes reuse it.
     */
    private Integer mPage = 1;
    /**
     * This same list object is handed to the adapter, so changes made here, followed by
     * notifyDataSetChanged, are what the RecyclerView shows.
     */
    private ArrayList<Post> mPosts = new ArrayList<>();
    private LinearLayout mErrorContainer;
    private TextView mErrorView;
    private Button mTryAgainButton;
    /**
     * Spinner rows as maps, with "title" for display and "id" stored as a string. Position 0 is
     * the "all categories" row, whose id is "0".
     */
    private final List<Map<String, String>> mCategories = new ArrayList<>();
    /**
     * 0 means no filter, and PostsTask then calls get_recent_posts instead of get_category_posts.
     */
    private int mCategoryId = 0;
    /**
     * Ensures the spinner and its "all categories" entry are added only once, for the first
     * successful CategoriesTask.
     */
    private boolean mIsActionBarInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_posts);

        initErrorPage();
        initListView();

        // Without a network the categories are never fetched, so no spinner is built. The
        // try-again button can still ask the adapter for mPage in category 0.
        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_internet_connection), true);

            return;
        }

        new CategoriesTask(this).execute();
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");

        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int lastPostId = preferences.getInt(KEY_LAST_POST_ID, 0);

        // update data when last post id change; only the unfiltered list shows the newest post
        if (mCategoryId == 0 && mPosts != null && mPosts.size() > 0 && mPosts.get(0) != null) {
            // Example: the saved id is 120 and the first post shown has id 118, so page 1 is
            // loaded again. The check is skipped while the list is empty or a category is chosen.
            if (lastPostId != mPosts.get(0).getId()) {
                Log.v(LOG_TAG, "onResume - update post list");

                mPostsAdapter.loadPage(1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");

        super.onDestroy();
    }

    private void initListView() {
        // init recycler
        mRecycler = (RecyclerView) findViewById(R.id.posts_recycler);

        // Vertical and not reversed, so mPosts index 0 sits at the top.
        mLayoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mLayoutManager);

        // The adapter receives mPosts and the RecyclerView. Each time it needs another page it
        // calls onLoadMore with that page number, which starts a PostsTask for the category chosen
        // at that moment.
        mPostsAdapter = new PostRecyclerAdapter(this, mPosts, mRecycler, new PostRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int nextPage) {
                new PostsTask(PostsActivity.this, nextPage).execute();
            }
        });

        mRecycler.setAdapter(mPostsAdapter);
    }

    private void initErrorPage() {
        mErrorContainer = (LinearLayout)findViewById(R.id.error_container);
        mErrorView = (TextView)findViewById(R.id.error);
        mTryAgainButton = (Button)findViewById(R.id.btn_try_again);

        // A layout without an error panel makes showError fall back to toasts, so the rest of this
        // setup is skipped.
        if (mErrorContainer == null) {
            return;
        }

        mErrorContainer.setVisibility(View.GONE);

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    showError(getString(R.string.error_no_internet_connection), true);

                    return;
                }

                // Asks again for the page last requested, in the current category.
                mPostsAdapter.loadPage(mPage);
                mPostsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Puts the message in the error panel and hides the list, with or without the try-again
     * button. If there is no panel, the message becomes a toast and the list is left as it is.
     */
    private void showError(String text, boolean isShowTryAgain) {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.VISIBLE);

            mErrorView.setText(text);

            if (isShowTryAgain) {
                mTryAgainButton.setVisibility(View.VISIBLE);
            } else {
                mTryAgainButton.setVisibility(View.GONE);
            }

            mRecycler.setVisibility(View.GONE);
        } else {
            showToast(this, text);
        }
    }

    private void initActionBar(List<PostCategory> categories) {
        Spinner spinner;

        // add "all categories" to list
        Map<String, String> category = new HashMap<>();
        // Added first, so it sits at spinner position 0 with id "0". onItemSelected turns that
        // into mCategoryId 0, the unfiltered list.
        category.put("title", getString(R.string.all_categories));
        category.put("id", "0");
        mCategories.add(category);

        // hide previous spinner
        if (findViewById(R.id.spinner) != null) {
            // Hides any view already found under the spinner id before the new spinner is added.
            findViewById(R.id.spinner).setVisibility(View.GONE);
        }

        // prepare spinner
        for (PostCategory item : categories) {
            category = new HashMap<>();

            category.put("title", item.getTitle());
            category.put("id", String.valueOf(item.getId()));

            mCategories.add(category);
        }

        // Inflated without a parent, then added to the toolbar with its width fitted to its
        // content and the toolbar's full height.
        spinner = (Spinner) getLayoutInflater().inflate(R.layout.post_spinner, null);
        mToolbar.addView(spinner, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // SimpleAdapter binds each map's "title" value to the item_id text view in every row.
        SimpleAdapter adapter = new SimpleAdapter(
            this,
            mCategories,
            R.layout.action_bar_spinner_item,
            new String[] { "title" },
            new int[] { R.id.item_id }
        );

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Map<String, String> category = mCategories.get(position);

                // Ids are stored as strings for SimpleAdapter and parsed back here. Resetting the
                // page and clearing the list, and loadPage(1) resetting the adapter's paging, keep
                // pages from different categories apart.
                mCategoryId = Integer.parseInt(category.get("id"));
                mPage = 1;
                mPosts.clear();

                mPostsAdapter.loadPage(mPage);
                mPostsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Tints the spinner's background drawable white, drawing the color only over its existing
        // pixels (SRC_ATOP).
        spinner.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        ActionBar actionBar = getSupportActionBar();

        // The toolbar title is hidden, and the spinner takes its place.
        actionBar.setDisplayShowTitleEnabled(false);

        mIsActionBarInit = true;
    }

    private class CategoriesTask extends AsyncTask<String, Integer, PostCategoryListResponse> {

        private Context context;

        private CategoriesTask(Context context) {
            this.context = context;
        }

        @Override
        protected PostCategoryListResponse doInBackground(String... params) {
            // Empty because the category index request takes no parameters.
            Map<String, String> getData = new HashMap<>();

            String apiUrl = HttpUtil.buildUrl(context, "/blog/api/get_category_index/", getData);
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            PostCategoryListResponse response;

            try (InputStream content = HttpUtil.retrieveStream(apiUrl);
                 Reader reader = new InputStreamReader(content)) {
                response = gson.fromJson(reader, PostCategoryListResponse.class);
            } catch(Exception e) {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(PostCategoryListResponse response) {
            super.onPostExecute(response);

            // A failed request leaves mIsActionBarInit false and builds no spinner. The try-again
            // button reloads posts, not categories.
            if (response == null) {
                showError(getString(R.string.error_no_response), true);

                return;
            }

            if (!mIsActionBarInit) {
                initActionBar(response.getCategories());
            }
        }
    }

    private class PostsTask extends AsyncTask<String, Integer, PostListResponse> {

        private final Context context;
        private final int page;
        private final int categoryId;

        /**
         * Reads mCategoryId when the task is constructed on the main thread, so the task keeps the
         * category chosen when it started even if the spinner changes later.
         */
        PostsTask(Context context, int page) {
            this.context = context;
            this.page = page;
            this.categoryId = mCategoryId;

            // mPage is set before the request runs, so try-again repeats this page even when the
            // request fails.
            mPage = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The adapter shows its loading row. onPostExecute hides it only if the category has
            // not changed since.
            mPostsAdapter.showLoading();
        }

        @Override
        protected PostListResponse doInBackground(String... params) {
            String apiUrl;
            Map<String, String> getData = new HashMap<>();

            // Example: page 2 of category 5 sends page=2 and id=5 to get_category_posts, while
            // page 2 of category 0 sends only page=2 to get_recent_posts.
            getData.put("page", String.valueOf(page));
            if (categoryId == 0) {
                apiUrl = HttpUtil.buildUrl(context, "/blog/api/get_recent_posts/", getData);
            } else {
                // set category id
                getData.put("id", String.valueOf(categoryId));
                apiUrl = HttpUtil.buildUrl(context, "/blog/api/get_category_posts/", getData);
            }

            Gson gson = new GsonBuilder()
                .serializeNulls()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
            PostListResponse response;

            // A read or parse failure returns null at once, and a null parse result is caught just
            // below. Both cases end in the error panel.
            try (Reader reader = new InputStreamReader(HttpUtil.retrieveStream(apiUrl))) {
                response = gson.fromJson(reader, PostListResponse.class);
            } catch (Exception e) {
                return null;
            }

            if (response == null) {
                return null;
            }

            // Example: with pages at 4, a request for page 4 or higher marks the adapter's last
            // page.
            if (page >= response.getPages()) {
                mPostsAdapter.setLastPage();
            }

            return response;
        }

        @Override
        protected void onPostExecute(PostListResponse response) {
            super.onPostExecute(response);

            // A page of a category that is no longer chosen is dropped. Its loading row went when
            // the category change cleared the list.
            if (categoryId != mCategoryId) {
                return;
            }

            mPostsAdapter.hideLoading();

            if (response == null) {
                showError(getString(R.string.error_no_response), true);

                return;
            }

            List<Post> posts = response.getPosts();

            // An empty page is treated the same as no response, with a try-again button.
            if (posts.size() == 0) {
                showError(getString(R.string.error_no_response), true);

                return;
            }

            mPosts.addAll(posts);
            mPostsAdapter.notifyDataSetChanged();

            if (mErrorContainer != null) {
                mErrorContainer.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);
            }

            // Done only for the unfiltered list, matching the check in onResume.
            if (mCategoryId == 0) {
                // save last post id (for first page)
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = preferences.edit();

                // Index 0 stays page 1's first post as later pages are appended, so loading page 3
                // saves the same id again.
                int lastPostId = mPosts.get(0).getId();

                Log.v(LOG_TAG, "Set last post id: " + lastPostId);

                editor.putInt(KEY_LAST_POST_ID, lastPostId);
                editor.apply();
            }
        }
    }
}
