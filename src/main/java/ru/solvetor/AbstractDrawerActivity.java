package ru.solvetor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.solvetor.util.General;

/**
 * The frame of every screen but the splash and the settings: a Toolbar as the action bar and a
 * navigation drawer that opens the app's screens. Subclasses set upHome and upTitle in onCreate to
 * get an up arrow that finishes the screen instead of the drawer button.
 */
public abstract class AbstractDrawerActivity extends AppCompatActivity {

    protected boolean upHome;
    protected String upTitle;

    protected Toolbar mToolbar;
    protected AppBarLayout mAppBar;
    protected NavigationView mNavigationView;
    protected Menu mMenu;
    protected FirebaseAnalytics mFirebaseAnalytics;

    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Builds the frame and puts the given layout into its content area, below the app bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_drawer);

        ViewGroup content = (ViewGroup) findViewById(R.id.frame_content);
        getLayoutInflater().inflate(layoutResID, content, true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mAppBar = (AppBarLayout) findViewById(R.id.app_bar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                openScreen(item.getItemId());
                mDrawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }

    /**
     * Applies upHome and upTitle, which subclasses set anywhere in their onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (upHome) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(upTitle);
        } else {
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                    R.string.drawer_open, R.string.drawer_close);
            mDrawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (upHome) {
                finish();
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openScreen(int itemId) {
        Class<?> screen;

        if (itemId == R.id.nav_search) {
            screen = SearchActivity.class;
        } else if (itemId == R.id.nav_top_products) {
            screen = TopProductsActivity.class;
        } else if (itemId == R.id.nav_new_arrivals) {
            screen = NewArrivalsActivity.class;
        } else if (itemId == R.id.nav_deals) {
            screen = DealsActivity.class;
        } else if (itemId == R.id.nav_blog) {
            screen = PostsActivity.class;
        } else if (itemId == R.id.nav_settings) {
            screen = SettingsActivity.class;
        } else {
            return;
        }

        startActivity(new Intent(this, screen));
    }

    /**
     * True only when there is an active network reported as connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes the open drawer draw over the app bar and anything added to it, such as tabs.
     */
    protected void setDrawerToFront() {
        mNavigationView.bringToFront();
        mDrawerLayout.requestLayout();
    }

    /**
     * A large or xlarge screen.
     */
    protected boolean isLarge() {
        return General.isTablet(this);
    }
}
