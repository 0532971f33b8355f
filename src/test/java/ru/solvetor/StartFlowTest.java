/*
 * Checks the launch flow from SplashActivity: the consent dialog on a first launch, the consent
 * choice kept on a later launch, and the native and fullscreen ads that depend on them. Before
 * each test, and again inside the first test, the static self-typed singleton fields of three
 * classes are reset to null. The next launch then builds fresh instances, as a new process would.
 * Stored preferences are not cleared, so a consent answer survives into the second launch.
 */
package ru.solvetor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTestSupport {

    /** The singletons outlive a test and keep its context, so each launch here starts a new process. */
    @Before
    public void newProcess() throws Exception {
        // Any field typed as its own class is treated as the singleton slot.
        for (Class<?> c : new Class<?>[]{ConsentManager.class, ConsentInformation.class, AdMobManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    // The null target works only for static fields; a non-static field of the
                    // class's own type would make this throw.
                    f.set(null, null);
                }
            }
        }
    }

    /** A first launch asks for consent, then opens search with the home ad; the next launch goes straight through. */
    @Test
    public void firstLaunchAsksConsentAndNextLaunchKeepsTheChoice() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button is the non-personalized choice, which the ad body checked below must
        // reflect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpensSearchWithAd(splash);

        // Resetting the singletons, but not preferences, makes this a second launch that still
        // knows the stored consent.
        newProcess();
        // Clears the recorded dialogs so the null check below proves no consent dialog appeared
        // this time.
        ShadowAlertDialog.reset();
        assertOpensSearchWithAd(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void assertOpensSearchWithAd(SplashActivity splash) throws Exception {
        // The splash finishes only after it has started the next screen, so the Intent is read
        // after that.
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        TextView body = search.findViewById(R.id.container_ad).findViewById(R.id.ad_body);
        // The body text says non-personalized because the first launch chose that option.
        assertEquals("This is a stand-in for an app install ad (non-personalized).", body.getText().toString());
    }

    /** The preview shows the fullscreen ad only once the search screen has readied it. */
    @Test
    public void previewShowsFullscreenAdOnceSearchReadiedIt() throws Exception {
        Intent preview = new Intent(app, PreviewActivity.class).putExtra(PreviewActivity.KEY_URL, site.url());
        Robolectric.buildActivity(PreviewActivity.class, preview).setup();
        // The first preview comes before any search screen has prepared the fullscreen ad, so no
        // toast appears.
        assertNull(ShadowToast.getLatestToast());

        Robolectric.buildActivity(SearchActivity.class).setup();
        // Runs work the search screen posted, such as loading the fullscreen ad, before the second
        // preview opens.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(PreviewActivity.class, preview).setup();
        assertEquals("Stand-in ad (fullscreen)", ShadowToast.getTextOfLatestToast());
    }
}
