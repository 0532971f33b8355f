/*
 * Covers the frame shared by the screens: navigation drawer items, the up arrow and title of a
 * screen, the error screen and the AppRater prompt. Each test builds activities with Robolectric.
 * It reads started intents or shown dialogs from shadows rather than letting the new screens run.
 */
package ru.solvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameTest extends AppTestSupport {

    /** Each drawer item opens its screen. */
    @Test
    public void drawerOpensEachScreen() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        int[] items = {R.id.nav_search, R.id.nav_top_products, R.id.nav_new_arrivals, R.id.nav_deals,
                R.id.nav_blog, R.id.nav_settings};
        Class<?>[] screens = {SearchActivity.class, TopProductsActivity.class, NewArrivalsActivity.class,
                DealsActivity.class, PostsActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the drawer item's handler as a tap would;
            // getNextStartedActivity then pops that intent, so each pass sees only its own.
            search.mNavigationView.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(),
                    shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** An up-home screen shows the up arrow and its title, and the arrow goes back. */
    @Test
    public void upHomeScreenShowsTitleAndGoesBack() {
        // PreviewActivity gets a URL and a name extra; the name becomes the action bar title.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent()
                .putExtra(PreviewActivity.KEY_URL, site.url()).putExtra(PreviewActivity.KEY_NAME, "Red mug"))
                .setup().get();
        ActionBar bar = preview.getSupportActionBar();
        assertEquals("Red mug", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        clickUp(preview);
        assertTrue(preview.isFinishing());
    }

    /**
     * The toolbar's up button is an ImageButton child, so clicking every ImageButton child reaches
     * it without knowing its id.
     */
    private static void clickUp(AbstractDrawerActivity activity) {
        for (int i = 0; i < activity.mToolbar.getChildCount(); i++) {
            if (activity.mToolbar.getChildAt(i) instanceof ImageButton) {
                activity.mToolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The error screen shows the "message" extra, and an empty text without it. */
    @Test
    public void errorScreenShowsMessage() {
        Intent intent = new Intent().putExtra("message", "No connection");
        assertEquals("No connection", errorText(intent));
        // Without the extra the message view shows an empty text, not "null".
        assertEquals("", errorText(new Intent()));
    }

    private String errorText(Intent intent) {
        Activity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        return ((TextView) error.findViewById(R.id.error_message)).getText().toString();
    }

    /** The rate prompt waits for launches and days; Later waits again, Rate and No thanks end it. */
    @Test
    public void rateDialogAfterLaunchesAndDays() {
        // A plain Activity is enough as the context AppRater shows its dialog from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seven launches with no days passed show no dialog.
        assertEquals(0, launches(activity, 7));
        prefs.edit().putLong("apprater_date_first_launch", System.currentTimeMillis() - 4 * 86400000L).commit();
        // With the first launch moved 4 days back, the next launch shows the prompt exactly once.
        assertEquals(1, launches(activity, 1));
        // Later is the neutral button and restarts the wait: 6 more launches stay silent and the
        // 7th shows the prompt again.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, launches(activity, 6));
        assertEquals(1, launches(activity, 1));
        // Rate is the positive button: it opens the market URI for the ru.solvetor package, and 8
        // more launches then show nothing.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=ru.solvetor"), market.getData());
        assertEquals(0, launches(activity, 8));

        // clear() drops all rater state; a first launch at millisecond 1 satisfies the days rule
        // at once, leaving only the launch count, and 7 launches give one dialog.
        prefs.edit().clear().putLong("apprater_date_first_launch", 1).commit();
        assertEquals(1, launches(activity, 7));
        // No thanks is the negative button and also ends prompting for good.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, launches(activity, 8));
    }

    /**
     * Calls app_launched the given number of times and returns how many dialogs Robolectric
     * recorded as shown meanwhile.
     */
    private int launches(Activity activity, int times) {
        int before = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < times; i++) {
            AppRater.app_launched(activity);
        }
        return ShadowDialog.getShownDialogs().size() - before;
    }

    private void click(int button) {
        // Idling lets work the click posted to the main thread run before the next launches are
        // counted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
