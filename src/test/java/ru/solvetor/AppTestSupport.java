/*
 * Shared base for the Robolectric test classes. One SiteServer runs per test class. Before each
 * test, the app's default preferences get its URL as the site setting and USD as the currency, so
 * any activity a test builds talks to that server. Subclasses call waitFor to drive the main
 * looper until results of background work appear.
 */
package ru.solvetor;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ru.solvetor.stub.SiteServer;
import ru.solvetor.util.HttpUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the site's stand-in for a test class and points the app at it.
 */
public abstract class AppTestSupport {
    protected static SiteServer site;
    protected Application app;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteServer.start(0);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void pointAppAtSite() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are stored before the test builds its first
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(HttpUtil.KEY_SITE_URL, site.url())
                .putString("currency", "USD")
                .commit();
    }

    /**
     * Idles the main looper, where AsyncTask results arrive, until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds with a 20 ms sleep each, about 5 s plus idling time, before the test
        // fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
