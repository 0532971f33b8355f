/*
 * Opens a product's or deal's short URL either in the app's own preview screen or in any app that
 * handles a view intent, chosen by a stored boolean "preview" setting, and reports whether the
 * screen counts as large. goToProduct and goToDeal only pass the name and short URL to goTo, which
 * reads the setting, builds the matching intent and starts it.
 */
package ru.solvetor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.solvetor.PreviewActivity;
import ru.solvetor.model.Deal;
import ru.solvetor.model.Product;

public class General {
    private static final String LOG_TAG = "UtilGeneral";

    public static void goToProduct(Context context, Product product) {
        goTo(context, product.getName(), product.getShortUrl());
    }

    public static void goToDeal(Context context, Deal deal) {
        goTo(context, deal.getName(), deal.getShortUrl());
    }

    private static void goTo(Context context, String name, String url) {
        boolean preview = false;

        try {
            // Any failure reading preferences is swallowed, leaving preview false so the link
            // opens externally.
            preview = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preview", false);
        } catch (Exception ignored) {
        }

        if (preview) {
            // The flag is joined with "&", so for a URL like "…?id=5" the result is
            // "…?id=5&preview=1".
            url += "&preview=1";
        }

        Log.v(LOG_TAG, "goTo url: " + url);

        Intent intent;

        if (preview) {
            intent = new Intent(context, PreviewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("name", name);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        try {
            // NEW_TASK lets a non-Activity context start the activity; a missing handler is only
            // logged, so callers never see that exception.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG_TAG, "goTo() ActivityNotFoundException: " + ex.getMessage());
        }
    }

    /**
     * Masking keeps only the size bits of screenLayout, which also packs other flags; both LARGE
     * and XLARGE count as tablet.
     */
    public static boolean isTablet(Context context) {
        boolean xLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xLarge || large);
    }
}
