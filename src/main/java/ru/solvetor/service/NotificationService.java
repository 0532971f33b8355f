/*
 * Started service that polls on a background thread for new blog posts and shows a notification
 * listing them. Every 60 seconds the thread reads the last seen post id from the default
 * SharedPreferences and asks the has_new_posts endpoint about it. On a yes, it fetches up to 10
 * recent posts, counts those ahead of the stored id, saves the newest id and posts an inbox-style
 * notification. Network or parse failures are logged and the thread simply waits for the next
 * tick. onDestroy interrupts the thread to end polling.
 */
package ru.solvetor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.solvetor.PostsActivity;
import ru.solvetor.R;
import ru.solvetor.model.HasNewPostsResponse;
import ru.solvetor.model.Post;
import ru.solvetor.model.PostListResponse;
import ru.solvetor.util.HttpUtil;

public class NotificationService extends Service {
    private static final String LOG_TAG = "NotificationService";

    Thread mThread;
    /**
     * Assigned by NotificationsRun.run before its first poll. notifyAboutNewBlogPosts reads it
     * from that thread.
     */
    private SharedPreferences sPref;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

        if (mThread != null) {
            mThread.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through start
        // commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        // Each start command replaces the polling thread: the previous one is interrupted, so
        // mThread, which onDestroy interrupts, is the only one polling.
        if (mThread != null) {
            mThread.interrupt();
        }
        mThread = new Thread(new NotificationsRun(startId));
        mThread.start();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which starts a fresh polling thread.
        return START_REDELIVER_INTENT;
    }

    /**
     * Returns false on any exception or on a null result (Gson gives null for an empty body), so
     * the caller skips this tick. Try-with-resources closes the stream either way.
     */
    private boolean hasNewPosts(int lastPostId) {
        Gson gson = new Gson();
        HasNewPostsResponse response = null;
        Map<String, String> params = new HashMap<>();
        params.put("last_id", String.valueOf(lastPostId));
        String url = HttpUtil.buildUrl(this.getBaseContext(), "/api/has_new_posts.php", params);

        try (InputStream stream = HttpUtil.retrieveStream(url)) {
            response = gson.fromJson(new InputStreamReader(stream), HasNewPostsResponse.class);
        } catch(Exception e) {
            Log.v(LOG_TAG, "Exception: " + e.getMessage());
            return false;
        }

        if (response == null) {
            Log.v(LOG_TAG, "Error: no response");
            return false;
        }

        return response.isHasNewPosts();
    }

    private void notifyAboutNewBlogPosts(int startId, int lastPostId) {
        Gson gson;
        PostListResponse response = null;

        Map<String, String> params = new HashMap<>();
        params.put("count", "10");
        String url = HttpUtil.buildUrl(this.getBaseContext(), "/blog/api/get_recent_posts/", params);

        try {
            // The date format matches the "date" values parsed into Post. If the Gson on the
            // classpath lacks these builder methods, the whole check is skipped.
            gson = new GsonBuilder()
                    .serializeNulls()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
        } catch (NoSuchMethodError e) {
            Log.e(LOG_TAG, "Can not create gson object: " + e.getMessage());
            return;
        }

        try (InputStream stream = HttpUtil.retrieveStream(url)) {
            response = gson.fromJson(new InputStreamReader(stream), PostListResponse.class);
        } catch(Exception e) {
            Log.v(LOG_TAG, "Exception: " + e.getMessage());
            return;
        }

        if (response == null) {
            Log.v(LOG_TAG, "Error: no response");
            return;
        }

        List<Post> posts = response.getPosts();
        Log.v(LOG_TAG, "Count posts: " + posts.size());
        if (posts.size() == 0) {
            return;
        }

        int countNewPosts = 0;

        // Posts before the first one whose id equals lastPostId are counted as new: ids [15, 14,
        // 13] with lastPostId 14 give 1. If the stored id is absent, for example the default 0,
        // every fetched post counts.
        for (Post post : posts) {
            if (post.getId() == lastPostId) {
                break;
            }

            countNewPosts++;
        }
        Log.v(LOG_TAG, "Count new posts: " + countNewPosts);

        if (countNewPosts == 0) {
            return;
        }

        // The list is treated as newest first, so element 0 becomes the new stored id. commit
        // writes synchronously, so the next tick reads the updated id.
        Log.v(LOG_TAG, "New last post id: " + posts.get(0).getId());
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("last_post_id", posts.get(0).getId());
        editor.commit();

        String subject;
        // The string is picked by count: 1 gives the single-post text, 2 to 4 and 5 to 9 get
        // formatted texts with the number (for example 3 gives "two_four"), and 10 or more gives
        // the fixed "more than ten" text.
        if (countNewPosts == 1) {
            subject = getString(R.string.blog_notifications_content_one_new_post);
        } else if (countNewPosts < 5) {
            subject = getString(R.string.blog_notifications_content_two_four_new_post, countNewPosts);
        } else if (countNewPosts < 10) {
            subject = getString(R.string.blog_notifications_content_five_nine_new_post, countNewPosts);
        } else {
            subject = getString(R.string.blog_notifications_content_more_ten_new_post);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.blog_notifications_title))
                        .setContentText(subject)
                        .setWhen(posts.get(0).getDate().getTime());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(subject);
        // Adds one inbox line per new post, showing its plain title.
        for (int i = 0; i < countNewPosts; i++) {
            inboxStyle.addLine(posts.get(i).getTitlePlain());
        }
        builder.setStyle(inboxStyle);

        Intent intent = new Intent(this, PostsActivity.class);
        // Tapping opens PostsActivity on top of its declared parent stack. FLAG_UPDATE_CURRENT
        // reuses the pending intent with request code 0 and replaces its extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PostsActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Auto-cancel dismisses the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Using startId as the notification id means each later notification from the same thread
        // replaces the earlier one.
        notificationManager.notify(startId, notification);
    }

    /**
     * Polling loop run on mThread. It holds the start id used as the notification id.
     */
    class NotificationsRun implements Runnable {
        private int startId;

        public NotificationsRun(int startId) {
            this.startId = startId;

            Log.d(LOG_TAG, "NotificationsRun#" + startId + " create");
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "NotificationsRun#" + startId + " start");

            sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            while (true) {
                try {
                    // The thread sleeps before checking, so the first request happens 60 seconds
                    // after start.
                    TimeUnit.SECONDS.sleep(60);
                } catch (InterruptedException e) {
                    Log.v(LOG_TAG, "Exception: " + e.getMessage());

                    // Interrupted by onDestroy: stop polling
                    return;
                }

                // Defaults to 0 when no post id has been stored yet.
                int lastPostId = sPref.getInt("last_post_id", 0);
                if (hasNewPosts(lastPostId)) {
                    notifyAboutNewBlogPosts(startId, lastPostId);
                }
            }
        }

    }
}
