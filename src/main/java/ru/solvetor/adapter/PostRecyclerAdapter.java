/*
 * Shows a list of posts in a RecyclerView that grows page by page as the user scrolls. A scroll
 * listener is added in the constructor. When the last visible row nears the end of the list, it
 * asks the OnLoadMoreListener for the next page. mIsLoading is set by showLoading and cleared by
 * hideLoading, and it stops further requests while a page is pending. setLastPage stops them until
 * a page-1 load clears the flag. A null entry in the list stands for the loading row, so the
 * view-type methods give it a spinner holder, and every real post gets a PostHolder that opens
 * PostActivity on tap.
 */
package ru.solvetor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.solvetor.Constants;
import ru.solvetor.PostActivity;
import ru.solvetor.R;
import ru.solvetor.model.Post;
import ru.solvetor.model.PostCategory;

public class PostRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * How many rows from the end trigger the next page. With 20 posts and the last visible
     * position at 19, 20 <= 19 + 1 holds, so a load starts.
     */
    private int mVisibleThreshold = 1;
    private int mLastVisibleItem;
    private boolean mIsLoading;
    private boolean mIsLastPage;
    /**
     * Page last requested through the scroll listener. It starts at 1 and goes back to 1 in clear.
     */
    private int mPage = 1;
    private Context mContext;
    /**
     * The caller's list, kept by reference, so clear and the loading row change the caller's own
     * list in place.
     */
    private List<Post> mPosts;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener mOnLoadMoreListener;

    public PostRecyclerAdapter(Context context, List<Post> posts, RecyclerView recyclerView, OnLoadMoreListener onLoadMoreListener) {
        // Initialises the shared image loader with default settings from this context each time an
        // adapter is built.
        Constants.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.mContext = context;
        this.mPosts = posts;
        this.mOnLoadMoreListener = onLoadMoreListener;
        initLoadMore(recyclerView);
    }

    private void initLoadMore(RecyclerView recyclerView) {
        // The cast needs a LinearLayoutManager to be set on the RecyclerView before the adapter is
        // built, because onScrolled reads it on every scroll event.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mIsLastPage) return;
                int totalItemCount = linearLayoutManager.getItemCount();
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Only !mIsLoading holds back repeat requests, so showLoading must run as soon as
                // a load starts. Until then, every scroll event near the end raises mPage and asks
                // again.
                if (!mIsLoading && totalItemCount <= (mLastVisibleItem + mVisibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        // Raised before the call, so the listener receives the number of the page
                        // to fetch next: from 1, the first trigger sends 2.
                        mPage++;
                        mOnLoadMoreListener.onLoadMore(mPage);
                    }
                }
            }
        });
    }


    /**
     * Reached only through loadPage(1). notifyDataSetChanged redraws the list, which is now empty.
     */
    private void clear() {
        mPosts.clear();
        mIsLastPage = false;
        mPage = 1;
        notifyDataSetChanged();
    }

    /**
     * Unlike the scroll listener, this does not raise mPage. The given page is passed straight to
     * the listener, and only page 1 resets the counter.
     */
    public void loadPage(int page) {
        // A page-1 request empties the list and resets the last-page flag and the page counter, so
        // a refresh or a category change pages again from a blank list.
        if (page == 1) {
            clear();
        }
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore(page);
        }
    }

    /**
     * The null placeholder makes getItemViewType return the loading type for the new last row.
     * Setting mIsLoading first blocks the scroll listener.
     */
    public void showLoading() {
        mIsLoading = true;
        mPosts.add(null);
        notifyItemInserted(mPosts.size() - 1);
    }

    /**
     * Removes whatever entry is last, so it should pair with an earlier showLoading. The notified
     * index is the size after removal, which is the removed row's old position: 11 entries with
     * the spinner at 10 leave size 10, and notifyItemRemoved(10) is sent.
     */
    public void hideLoading() {
        mIsLoading = false;
        if (mPosts.size() > 0) {
            mPosts.remove(mPosts.size() - 1);
        }
        notifyItemRemoved(mPosts.size());
    }

    public void setLastPage() {
        mIsLastPage = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new PostHolder(LayoutInflater.from(mContext).inflate(R.layout.post_list_item, parent, false));
        } else if (viewType == VIEW_TYPE_LOADING) {
            return new LoaderPostHolder(LayoutInflater.from(mContext).inflate(R.layout.product_progress_item, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PostHolder) {
            PostHolder postHolder = (PostHolder) holder;
            postHolder.onBindHolder(mPosts.get(position));
        } else if (holder instanceof LoaderPostHolder) {
            LoaderPostHolder loading = (LoaderPostHolder) holder;
            loading.setIntermediate();
        }
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the placeholder added by showLoading.
        return mPosts.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public class LoaderPostHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        LoaderPostHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.product_result_progress);
        }

        void setIntermediate() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    public class PostHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView excerpt;
        private TextView date;
        private TextView author;
        private TextView category;
        private TextView comments;
        private View itemView;
        private Post post;

        PostHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.post_item_title);
            excerpt = (TextView) itemView.findViewById(R.id.post_item_excerpt);
            author = (TextView) itemView.findViewById(R.id.post_item_author);
            comments = (TextView) itemView.findViewById(R.id.post_item_comments);
            date = (TextView) itemView.findViewById(R.id.post_item_date);
            category = (TextView) itemView.findViewById(R.id.post_item_category);
            this.itemView = itemView;
            // The holder is its own click listener. onClick reads the post field set by
            // onBindHolder, so a tap opens the post bound last.
            itemView.setOnClickListener(PostHolder.this);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, PostActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("id", post.getId());
            bundle.putString("url", post.getUrl());
            bundle.putString("title", post.getTitle());
            // The count sent is the size of the post's comment list, the same figure shown in the
            // row.
            bundle.putInt("count_comments", post.getComments().size());
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        void onBindHolder(Post post) {
            this.post = post;
            title.setText(post.getTitle());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            // The excerpt view may be missing from the layout. The p tags are stripped before
            // parsing, so fromHtml adds no paragraph spacing.
            if (excerpt != null)
                excerpt.setText(Html.fromHtml(post.getExcerpt().replace("<p>", "").replace("</p>", "")));
            author.setText(post.getAuthor().getName());
            // Shows the label string followed by the count in brackets, such as the label plus "
            // (3)" for three comments.
            comments.setText(mContext.getString(R.string.comments_title) + " (" + post.getComments().size() + ")");
            // The date appears as day, month and four-digit year, separated by dots. A new
            // formatter is made on every bind.
            date.setText(dateFormat.format(post.getDate()));
            List<PostCategory> categories = post.getCategories();
            // Only the first category is shown. A null or empty list empties the view, which may
            // still hold another post's category.
            if (categories != null && categories.size() > 0)
                category.setText(categories.get(0).getTitle());
            else
                category.setText("");
        }
    }

    /**
     * Receives the page number to fetch. From the scroll listener it is the raised counter, and
     * from loadPage it is whatever the caller passed.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }
}
