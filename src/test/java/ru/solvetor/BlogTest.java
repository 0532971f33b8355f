/*
 * Exercises the blog part of the app against the shared site. It covers the posts list with its
 * paging and category spinner, opening one post with its comments, and NotificationService polling
 * for posts newer than the stored id. The list helpers come from ListsTest. The service test
 * inspects live thread stacks to tell whether the polling runnable still runs after the service is
 * destroyed.
 */
package ru.solvetor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Map;

import ru.solvetor.service.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvetor.ListsTest.loaded;
import static ru.solvetor.ListsTest.row;
import static ru.solvetor.ListsTest.scrollAll;
import static ru.solvetor.ListsTest.texts;

@RunWith(RobolectricTestRunner.class)
public class BlogTest extends AppTestSupport {

    /**
     * Posts newest first on two pages, the newest id kept, a category lists only its posts, and all
     * categories page again after it.
     */
    @Test
    public void postsPageKeepLastIdAndFilterByCategory() throws Exception {
        Activity a = Robolectric.buildActivity(PostsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.posts_recycler);
        String all = "[Two new shops added, Prices in your currency, Three headphones compared,"
                + " Summer sales are coming, How to pay less for shipping, Smart Phone X10 review,"
                + " Welcome to the blog]";
        // scrollAll keeps scrolling until 7 posts are loaded, so this passes only once the second
        // page has arrived as well.
        assertEquals(all, scrollAll(list, R.id.post_item_title, 7));
        // Loading the list stores the highest post id shown, here 7; serviceNotifiesAboutNewPosts
        // below starts from a smaller stored id and ends at this one.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt(PostsActivity.KEY_LAST_POST_ID, 0));
        Spinner spinner = a.findViewById(R.id.spinner);
        // Spinner items are Maps with a title key, and position 0 is the extra all-categories
        // item.
        assertEquals("All categories", ((Map) spinner.getItemAtPosition(0)).get("title"));
        // animate false keeps the selection change immediate; the list reloads with just the 2
        // posts of that category.
        spinner.setSelection(2, false);
        waitFor(loaded(list, 2));
        assertEquals("[Three headphones compared, Smart Phone X10 review]",
                texts(list, R.id.post_item_title).toString());
        // Back to position 0, the list reloads from page one: 5 rows first, then scrollAll pulls
        // the remaining 2 of the 7.
        spinner.setSelection(0, false);
        waitFor(loaded(list, 5));
        assertEquals(all, scrollAll(list, R.id.post_item_title, 7));
    }

    /** A tapped post opens with its title, body, comment count and comments page. */
    @Test
    public void tappedPostShowsContentAndComments() throws Exception {
        Activity posts = Robolectric.buildActivity(PostsActivity.class).setup().get();
        RecyclerView list = posts.findViewById(R.id.posts_recycler);
        // View type 0 at position 0 is the same test loaded() uses: the first row must be a post
        // before it can be clicked.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemViewType(0) == 0);
        row(list, 0).performClick();
        // Robolectric only records the intent the click started, so that intent is handed to a
        // freshly built PostActivity.
        Activity a = Robolectric.buildActivity(PostActivity.class, shadowOf(posts).getNextStartedActivity())
                .setup().get();
        TextView title = a.findViewById(R.id.title);
        waitFor(() -> title.getText().toString().equals("Two new shops added"));
        assertTrue(shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
                .contains("Tinydeals and Homegoods are now searched too."));
        AppBarLayout bar = a.findViewById(R.id.app_bar);
        // The tab layout is the app bar's last child, and tab 1 carries the comment count in its
        // label.
        assertEquals("Comments (2)", ((TabLayout) bar.getChildAt(bar.getChildCount() - 1)).getTabAt(1).getText());
        // The comments WebView loads the site's /api/disqus.php with the post's blog address as
        // its url parameter.
        Uri comments = Uri.parse(shadowOf((WebView) a.findViewById(R.id.comments)).getLastLoadedUrl());
        assertEquals("/api/disqus.php", comments.getPath());
        assertEquals(site.url() + "/blog/new-shops/", comments.getQueryParameter("url"));
    }

    /**
     * After its 60 s wait the service notifies about the posts newer than the stored id; a second
     * start replaces the polling thread, and destroying the service ends all polling.
     */
    @Test
    public void serviceNotifiesAboutNewPosts() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored id 4 makes posts 5, 6 and 7 new, which gives the 3 in the notification text and
        // the three titles checked below.
        prefs.edit().putInt(PostsActivity.KEY_LAST_POST_ID, 4).commit();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Two startCommand calls with start ids 1 and 2; the second must replace the first polling
        // thread, which polling() checks after destroy.
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Up to 450 rounds of 200 ms, 90 s in all, which covers the service's 60 s wait before its
        // first request.
        for (int i = 0; i < 450 && nm.size() == 0; i++) {
            Thread.sleep(200);
        }
        service.destroy();
        // Gives the polling thread up to 1 s to end after destroy.
        for (int i = 0; i < 50 && polling(); i++) {
            Thread.sleep(20);
        }
        assertFalse(polling());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.blog_notifications_content_two_four_new_post, 3),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[Two new shops added, Prices in your currency, Three headphones compared]",
                Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // After notifying, the service stores the newest id, 7, in place of the 4 set above.
        assertEquals(7, prefs.getInt(PostsActivity.KEY_LAST_POST_ID, 0));
    }

    /**
     * True while any live thread has NotificationService's inner NotificationsRun class on its
     * stack, that is while polling still runs.
     */
    private static boolean polling() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().endsWith("NotificationService$NotificationsRun")) {
                    return true;
                }
            }
        }
        return false;
    }
}
