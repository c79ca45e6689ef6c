/*
 * Robolectric checks on three helpers: the device identifier format, which store link MarketLink
 * picks, and when RatingRequest shows its rating dialog. The rating test calls checkAndShow once
 * per simulated launch through launchesUntilAsked and clicks dialog buttons through answer. Its
 * launch count lives in the "RatingRequest" preferences file, which carries state from one phase
 * of the test to the next.
 */
package mobi.melsanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import mobi.melsanex.android.stores.MarketLink;
import mobi.melsanex.android.ui.RatingRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreAndRatingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdentifierIsTheSerialAndTheUsersSerialNumber() {
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // Expected form is the build serial, a dash, then the current user's serial number.
        assertEquals(Build.SERIAL + "-" + users.getSerialNumberForUser(Process.myUserHandle()), DeviceIdentifier.get(app));
    }

    @Test
    public void marketLinkPrefersTheStoreAppAndFallsBackToTheWeb() {
        String pkg = app.getPackageName();
        // With nothing registered for market URIs, the link falls back to the Play web address.
        assertEquals("http://play.google.com/store/apps/details?id=" + pkg, MarketLink.getAppMarketLink(app).getDataString());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registering an activity for the market URI makes a store app resolvable, so the link
        // switches to the market scheme.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), store);
        assertEquals("market://details?id=" + pkg, MarketLink.getAppMarketLink(app).getDataString());

        // Once a different installer is recorded, the link follows that store's web address even
        // though the market URI still resolves.
        app.getPackageManager().setInstallerPackageName(pkg, "com.amazon.venezia");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + pkg, MarketLink.getAppMarketLink(app).getDataString());
    }

    /** Launches until the rating dialog shows; 0 if it has not within 50 launches. */
    private static int launchesUntilAsked(RatingRequest rating, Activity activity) {
        // Each pass is one launch. Idling runs posted work so a pending dialog is showing before
        // the check. The returned index is the first launch that asked, so 16 means fifteen
        // launches passed without a dialog.
        for (int launch = 1; launch <= 50; launch++) {
            rating.checkAndShow(activity, false);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return launch;
            }
        }
        return 0;
    }

    private static void answer(int button) {
        // Clicks a button on the newest dialog, then drains the main looper so its effects land
        // before the next count.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingIsAskedAfterEnoughLaunchesUntilRatedOrRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RatingRequest rating = new RatingRequest(activity);
        // After a call with true the stored launch count reads 0, which the next assertion pins.
        rating.checkAndShow(activity, true);
        assertEquals(0, app.getSharedPreferences("RatingRequest", Context.MODE_PRIVATE).getInt(RatingRequest.KEY_TIMES_LAUNCHED, 0));

        // First ask comes at launch 16. A negative answer defers the next ask by 11 launches.
        // Cancelling defers by the same 11. A neutral answer stops asking for at least 50
        // launches.
        assertEquals(16, launchesUntilAsked(rating, activity));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(11, launchesUntilAsked(rating, activity));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, launchesUntilAsked(rating, activity));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, launchesUntilAsked(rating, activity));

        // Clearing the file brings back first-run timing. A positive answer then starts the market
        // link and ends the asking.
        app.getSharedPreferences("RatingRequest", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(16, launchesUntilAsked(rating, activity));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, launchesUntilAsked(rating, activity));
    }
}
