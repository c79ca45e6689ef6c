/*
 * Covers the plug-in entry points. ActionSettingsActivity returns a chosen drive action in a
 * bundle with a readable blurb. A FIRE_SETTING broadcast carrying that bundle starts DriveService
 * with the matching action. fire() builds the broadcast and idles, so the receiver has run before
 * the test asserts. An absent or unknown action must show the configure-error toast and start no
 * service.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mobi.melsanex.android.fitbitdrive.tasker.ActionSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskerTest extends AppTestBase {

    private void fire(String action) {
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
        if (action != null) {
            Bundle bundle = new Bundle();
            // driveActionToTake is the key that the settings result below also uses for the
            // action. A null action leaves the bundle out entirely.
            bundle.putString("driveActionToTake", action);
            fire.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        }
        app.sendBroadcast(fire);
        idle();
    }

    @Test
    public void settingsReturnTheChosenAction() {
        signIn();
        ActionSettingsActivity settings = Robolectric.buildActivity(ActionSettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.action_type)).setSelection(3);
        click(settings, R.id.button_ok);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals("Toggle drive", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        assertEquals("toggle", result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("driveActionToTake"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsSignedOutAskToSignInFirstAndReturnNothing() {
        // Built while signed out, the settings activity has no action_type view, and once paused
        // it is finishing with RESULT_CANCELED.
        ActivityController<ActionSettingsActivity> settings = Robolectric.buildActivity(ActionSettingsActivity.class).setup();
        assertNull(settings.get().findViewById(R.id.action_type));
        settings.pause();
        assertTrue(settings.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings.get()).getResultCode());
    }

    @Test
    public void fireCarriesOutEachAction() throws Exception {
        signIn();
        fire("start");
        assertEquals(DriveService.ACTION_START_DRIVE, shadowOf(app).getNextStartedService().getAction());
        fire("stop");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DriveService.ACTION_STOP_DRIVE, stop.getAction());
        // A stop fired this way sets EXTRA_BOOLEAN_FORCE_SKIP_EDIT to true.
        assertTrue(stop.getBooleanExtra(DriveService.EXTRA_BOOLEAN_FORCE_SKIP_EDIT, false));
        fire("cancel");
        assertEquals(DriveService.ACTION_CANCEL_DRIVE, shadowOf(app).getNextStartedService().getAction());

        // toggle is checked end to end: the first one starts a drive, and the second, twenty
        // minutes later, stops and posts it.
        fire("toggle");
        runStartedServices();
        advance(Duration.ofMinutes(20));
        assertTrue(fitBit.loggedActivities().isEmpty());
        fire("toggle");
        runStartedServices();
        assertEquals(1, fitBit.loggedActivities().size());

        fire(null);
        assertEquals(app.getString(R.string.tasker_configure_error), ShadowToast.getTextOfLatestToast());
        // The toast record is reset, so the second error check cannot pass on the toast left over
        // from the null case.
        ShadowToast.reset();
        fire("explode");
        assertEquals(app.getString(R.string.tasker_configure_error), ShadowToast.getTextOfLatestToast());
        // No service intent remains after the two error fires.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
