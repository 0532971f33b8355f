/*
 * Keeps three values in the default shared preferences: a launch count, the time of the first
 * launch and a never-ask flag. app_launched raises the count on each call, records the first
 * launch time once, and shows the dialog once both thresholds are met. The dialog's buttons then
 * either set the flag or reset the count.
 */
package ru.solvetor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Asks a user who has used the app for LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days
 * to rate it in the store.
 */
public class AppRater {
    private static final String LOG_TAG = "AppRater";
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * These keys live in the app's default preferences, so renaming one loses the stored state.
     */
    private static final String KEY_DONT_SHOW = "apprater_dont_show_again";
    private static final String KEY_LAUNCHES = "apprater_launch_count";
    private static final String KEY_FIRST_LAUNCH = "apprater_date_first_launch";

    /** Counts this launch and shows the dialog once both thresholds are reached. */
    public static void app_launched(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        // The count is stored already raised, so the seventh call reads 7 and can prompt.
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        // 0 marks no recorded first launch; the first call stores the current time and later calls
        // keep it.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        // With a first launch at time T, the prompt comes on the first call that is both the 7th
        // or later launch and at or after T plus 3 × 86,400,000 ms. If the dialog is dismissed
        // without a button, it returns on every later launch.
        if (launches >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_button_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before opening the store, so the prompt ends even when
                        // no app can open the market link.
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // Only logged; the user sees nothing.
                            Log.e(LOG_TAG, "No app can open the store page", e);
                        }
                    }
                })
                .setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The days have passed already, so the next round is counted in launches.
                        prefs.edit().putLong(KEY_LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the same flag as rating, so the prompt never returns.
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
