/*
 * Shows one blog post as two swipeable tabs, the post body and its comments, inside the drawer
 * activity's layout. onCreate reads the post's id, comment count, url and title from the launching
 * intent into fields. It then builds TabsPagerAdapter, which reads those fields for its tab titles
 * and fragments, so the intent has to be read first. A TabLayout added to the app bar is bound to
 * the ViewPager for its titles and tab taps. With no network, onCreate stops after the toast and
 * the pager is never given an adapter.
 */
package ru.solvetor;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

public class PostActivity extends AbstractDrawerActivity {

    public static final String KEY_ID = "id";
    public static final String KEY_COUNT_COMMENTS = "count_comments";
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";

    private TabsPagerAdapter mAdapter;
    private ActionBar actionBar;
    private int postId;
    private int postCountComments;
    private String postUrl;
    private String postTitle;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_post);

        upHome = true;
        upTitle = getString(R.string.title_activity_posts);

        if (!isNetworkAvailable()) {
            showToast(this, getString(R.string.error_no_internet_connection));
            return;
        }

        // Missing numeric extras fall back to 0. Missing string extras leave the url and title
        // null, and they are passed on to the comments tab that way.
        postId = getIntent().getIntExtra(KEY_ID, 0);
        postCountComments = getIntent().getIntExtra(KEY_COUNT_COMMENTS, 0);
        postUrl = getIntent().getStringExtra(KEY_URL);
        postTitle = getIntent().getStringExtra(KEY_TITLE);

        actionBar = getSupportActionBar();
        viewPager = (ViewPager) findViewById(R.id.pager);

        // Built only after postCountComments is set, because the adapter's field initializer
        // builds the tab titles from it.
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mAdapter);

        final TabLayout tabLayout = new TabLayout(this);
        mAppBar.addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setTabTextColors(Color.parseColor("#FFFFCC"), Color.parseColor("#ffffff"));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffffff"));

        // Only onPageScrolled acts: it moves the tab indicator by the swipe offset as the page
        // slides, so position 0 with offset 0.5 puts the indicator halfway to the second tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabLayout.setScrollPosition(position, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setDrawerToFront();
        mNavigationView.setPadding(0, 120, 0, 0);
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Built once, when the adapter is created, so a later change to the count is not shown: a
         * count of 7 gives the comments title followed by " (7)". The order matches the indexes in
         * getItem.
         */
        private String tabs[] = {
            getString(R.string.post_title),
            getString(R.string.comments_title) + " (" + postCountComments + ")",
        };

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Index 0 is the post body, fetched by id. Index 1 is the comments page for the post's url
         * and title. getCount limits the pager to these two indexes.
         */
        public Fragment getItem(int index) {
            switch (index) {
                case 0:
                    return PostContentFragment.newInstance(postId);
                case 1:
                    return PostCommentsFragment.newInstance(postUrl, postTitle);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public int getCount() {
            return 2;
        }
    };
}
