/*
 * Counts app launches in private preferences and asks for a Play Store rating once enough launches
 * have passed since counting began or since the user last postponed. checkAndShow runs once per
 * launch: it bumps the counter and decides whether to show the dialog. The dialog's handlers write
 * back the outcome that later calls read. Rate or Never set a permanent flag, while Later or
 * cancel record the current launch count. Each display and outcome is also reported through
 * Metrics.
 */
package mobi.melsanex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import mobi.melsanex.android.R;
import mobi.melsanex.android.analytics.Metrics;
import mobi.melsanex.android.log.LBLog;

/**
 * A simple utility class that periodically asks the user to rate the app with a dialog
 */

public class RatingRequest {
    public static final String KEY_TIMES_LAUNCHED = "timesLaunched";
    private static final String KEY_DISMISSED = "dismissedForGood";
    private static final String KEY_LAUNCH_LAST_SLEPT = "launchLastSlept";
    /**
     * The dialog appears only when the count exceeds the last postponed count by more than this.
     */
    private static final int LAUNCHES_BETWEEN_REMINDER = 10;

    private final Metrics metrics;
    private final SharedPreferences prefs;

    public RatingRequest(Context c) {
        prefs = c.getSharedPreferences(RatingRequest.class.getSimpleName(), Context.MODE_PRIVATE);
        metrics = new Metrics(c, RatingRequest.class.getSimpleName());
    }

    public void checkAndShow(Activity activity, boolean isBeta) {
        // Beta builds return before the counter is touched, so they neither count launches nor
        // prompt.
        if (isBeta) {
            LBLog.i("Beta. Not asking for rating");
            return;
        }

        // Starting from -5 delays the first prompt: launch n stores n-5, and with nothing
        // postponed (0) the test n-5 > 10 first passes on launch 16.
        int timesLaunched = prefs.getInt(KEY_TIMES_LAUNCHED, -5);
        timesLaunched++;
        // The counter is saved before the dismissed check, so launches keep counting after the
        // prompt is turned off.
        prefs.edit().putInt(KEY_TIMES_LAUNCHED, timesLaunched).apply();
        if (prefs.getBoolean(KEY_DISMISSED, false)) {
            LBLog.v("Already rated or dismissed, not showing rating.");
            return;
        }

        int launchLastDismissed = prefs.getInt(KEY_LAUNCH_LAST_SLEPT, 0);
        // After Later at count 11, the next prompt needs a count above 21, eleven more launches.
        if (timesLaunched - launchLastDismissed > LAUNCHES_BETWEEN_REMINDER) {
            showDialog(timesLaunched, activity);
        }
        else {
            LBLog.v("Showing rating request in " + (LAUNCHES_BETWEEN_REMINDER - timesLaunched + launchLastDismissed));
        }
    }

    /**
     * timesLaunched is captured so Later and cancel can record the count at which this prompt was
     * shown.
     */
    private void showDialog(final int timesLaunched, final Activity activity) {
        metrics.screenShown();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate us on Play Store?")
                .setMessage("We hope you're enjoying " + activity.getString(R.string.app_name) + "!\n\n"
                        + "We'd greatly appreciate your support and feedback and hope that you have a quick moment "
                        + "to rate us on the Google Play Store.\n\n"
                        + "Will you rate us?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = activity.getPackageName();
                        // Tries the Play Store app's scheme first; if no activity handles it, the
                        // web page opens instead.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        // Rate sets the same flag as Never, so no later launch prompts again.
                        prefs.edit().putBoolean(KEY_DISMISSED, true).apply();
                        dialog.dismiss();

                        metrics.event("UIEvent", "RatingsRequest", "rating");
                        metrics.screenHidden();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Postpones rather than stops: the next prompt waits another
                        // LAUNCHES_BETWEEN_REMINDER launches from this count.
                        prefs.edit().putInt(KEY_LAUNCH_LAST_SLEPT, timesLaunched).apply();
                        dialog.dismiss();

                        metrics.event("UIEvent", "RatingsRequest", "later");
                        metrics.screenHidden();
                    }
                })
                .setNeutralButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DISMISSED, true).apply();
                        dialog.dismiss();

                        metrics.event("UIEvent", "RatingsRequest", "never");
                        metrics.screenHidden();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // A cancel, such as the back key, counts like Later; the dialog is already
                    // closing, so no dismiss call is made.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        prefs.edit().putInt(KEY_LAUNCH_LAST_SLEPT, timesLaunched).apply();
                        metrics.event("UIEvent", "RatingsRequest", "cancel");
                        metrics.screenHidden();
                    }
                }).create();

        dialog.show();
    }
}
