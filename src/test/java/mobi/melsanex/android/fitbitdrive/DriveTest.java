/*
 * Exercises the drive cycle against the fitBit server. A drive can be started from the activity or
 * from a home-screen widget, and the UI, the notification and every widget must then show Stop,
 * the timer and cancel. Stopping posts an activity whose start date, start time and duration are
 * checked against the shadowed clock. Other cases cover editing before saving, cancelling, drives
 * that are too short, notifications turned off, a retry queue for failed posts, a post the server
 * rejects, and losing authorization. Most tests sign in first and call runStartedServices after
 * each click before asserting. Preferences are written with commit so they are in place before the
 * activity opens.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobi.melsanex.android.fitbitdrive.widget.LargeWidgetReceiver;
import mobi.melsanex.android.fitbitdrive.widget.WidgetReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriveTest extends AppTestBase {

    /**
     * Looked up from the app context on each call; its shadow lists the notifications the drive
     * has posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the text of any TextView-based view by id, such as the start button whose label
     * switches between Start and Stop.
     */
    private static String text(DriveActivity drive, int id) {
        return ((TextView) drive.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsStopTimerCancelNotificationAndWidgets() throws Exception {
        signIn();
        // Both widget sizes are registered with the shadow manager, so the loop below can check
        // that a started drive reaches each of them.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int small = widgets.createWidget(WidgetReceiver.class, R.layout.appwidget);
        int large = widgets.createWidget(LargeWidgetReceiver.class, R.layout.appwidget_large);
        DriveActivity drive = openDrive().get();
        assertEquals("Start", text(drive, R.id.start_button));

        click(drive, R.id.start_button);
        runStartedServices();

        assertEquals("Stop", text(drive, R.id.start_button));
        assertEquals(View.VISIBLE, drive.findViewById(R.id.timer).getVisibility());
        assertEquals(View.VISIBLE, drive.findViewById(R.id.cancel_button).getVisibility());
        // The notification at index 0 must have FLAG_ONGOING_EVENT set. The flag is tested with a
        // mask, so other flags may be set too.
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (int widget : new int[]{small, large}) {
            View view = widgets.getViewFor(widget);
            assertEquals("Stop", ((TextView) view.findViewById(R.id.start_button)).getText().toString());
            assertEquals(View.VISIBLE, view.findViewById(R.id.timer).getVisibility());
        }
    }

    @Test
    public void stopPostsTheDriveToFitBit() throws Exception {
        signIn();
        DriveActivity drive = openDrive().get();
        // The start is read from the shadowed clock before the click. The expected startDate and
        // startTime are formatted from it with SimpleDateFormat in the default locale and time
        // zone.
        long start = ShadowSystem.currentTimeMillis();
        click(drive, R.id.start_button);
        runStartedServices();
        // The clock moves 25 minutes, so the posted duration should be 25 × 60 × 1000 = 1,500,000
        // ms, within the 1000 ms tolerance below.
        advance(Duration.ofMinutes(25));

        click(drive, R.id.start_button);
        // Right after the stop click, before services run, a ProgressDialog is already showing. It
        // must be gone once the post succeeds.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        runStartedServices();

        List<JsonObject> logged = fitBit.loggedActivities();
        assertEquals(1, logged.size());
        JsonObject activity = logged.get(0);
        // 16010 is the id that SettingsTest lists with the label Driving.
        assertEquals(16010, activity.get("activityId").getAsInt());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(start)), activity.get("startDate").getAsString());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(start)), activity.get("startTime").getAsString());
        // The host's clock also moves a few milliseconds as it draws frames.
        assertEquals(Duration.ofMinutes(25).toMillis(), activity.get("duration").getAsLong(), 1000);
        assertEquals(app.getString(R.string.post_success), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals("Start", text(drive, R.id.start_button));
        // Stopping clears the ongoing notification as well as resetting the button.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aDriveOfTenSecondsOrLessIsNotPosted() throws Exception {
        signIn();
        // 7500 ms is no more than ten seconds, so nothing is posted. The warning shows the length
        // as 7500 / 1000 = 7.5 seconds.
        drive(openDrive().get(), Duration.ofMillis(7500));

        assertTrue(fitBit.loggedActivities().isEmpty());
        assertEquals(app.getString(R.string.short_commute_warning_format, "7.5"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editBeforeSubmittingPostsTheEditedDrive() throws Exception {
        signIn();
        // commit writes synchronously, so the edit-before-save setting is already on when the
        // drive stops and the editor opens instead of a post.
        Singletons.getSharedPreferences(app).edit().putBoolean("edit_before_save", true).commit();
        long start = ShadowSystem.currentTimeMillis();
        drive(openDrive().get(), Duration.ofMinutes(40));
        assertTrue(fitBit.loggedActivities().isEmpty());
        // The next started activity's intent is reused to build the editor, so the editor sees
        // exactly the extras the stop sent.
        Intent edit = shadowOf(app).getNextStartedActivity();
        EditBeforeSubmittingActivity editor = Robolectric.buildActivity(EditBeforeSubmittingActivity.class, edit).setup().get();
        Button startTime = (Button) editor.findViewById(R.id.startTimeButton);
        String shownStart = startTime.getText().toString();
        assertEquals(DateFormat.getTimeFormat(app).format(new Date(start)), shownStart);

        // The end date is first moved one day later through the picker. resetButton must then
        // restore the original end date.
        click(editor, R.id.endDateButton);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(start + Duration.ofDays(1).toMillis());
        datePicker.updateDate(nextDay.get(Calendar.YEAR), nextDay.get(Calendar.MONTH), nextDay.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DateFormat.getDateFormat(app).format(nextDay.getTime()),
                ((Button) editor.findViewById(R.id.endDateButton)).getText().toString());
        click(editor, R.id.resetButton);
        assertEquals(DateFormat.getDateFormat(app).format(new Date(start)),
                ((Button) editor.findViewById(R.id.endDateButton)).getText().toString());

        // Moving the start 10 minutes later while the end stays at start + 40 minutes shortens the
        // posted drive to 30 minutes, that is 1,800,000 ms.
        Calendar later = Calendar.getInstance();
        later.setTimeInMillis(start + Duration.ofMinutes(10).toMillis());
        click(editor, R.id.startTimeButton);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DateFormat.getTimeFormat(app).format(later.getTime()), startTime.getText().toString());
        click(editor, R.id.submitButton);
        runStartedServices();

        JsonObject posted = fitBit.loggedActivities().get(0);
        assertEquals(new SimpleDateFormat("HH:mm").format(later.getTime()), posted.get("startTime").getAsString());
        assertEquals(Duration.ofMinutes(30).toMillis(), posted.get("duration").getAsLong(), 1000);
        // Submitting also finishes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aSecondStopTapOpensNoEditScreenForTheStoppedDrive() throws Exception {
        signIn();
        Singletons.getSharedPreferences(app).edit().putBoolean("edit_before_save", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget is used to stop the drive so that two taps can land on the same view back to
        // back, before any service runs.
        int id = widgets.createWidget(WidgetReceiver.class, R.layout.appwidget);
        long start = ShadowSystem.currentTimeMillis();
        click(openDrive().get(), R.id.start_button);
        runStartedServices();
        advance(Duration.ofMinutes(40));

        View stop = widgets.getViewFor(id).findViewById(R.id.widgetbg);
        // Two stop taps arrive before services run. Exactly one edit screen must open, carrying
        // the drive's start, and nothing is posted because editing is on.
        stop.performClick();
        stop.performClick();
        runStartedServices();

        Intent edit = shadowOf(app).getNextStartedActivity();
        // The startTime extra defaults to -1 if absent and is compared with a 1000 ms tolerance.
        assertEquals(start, edit.getLongExtra("startTime", -1), 1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(fitBit.loggedActivities().isEmpty());
    }

    @Test
    public void cancelGoesBackToStartAndPostsNothing() throws Exception {
        signIn();
        DriveActivity drive = openDrive().get();
        click(drive, R.id.start_button);
        runStartedServices();
        advance(Duration.ofMinutes(5));

        // Cancel first asks for confirmation. After the positive button, the label reads Start,
        // cancel is hidden, the notification is gone and nothing is logged.
        click(drive, R.id.cancel_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runStartedServices();

        assertEquals("Start", text(drive, R.id.start_button));
        assertEquals(View.GONE, drive.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(fitBit.loggedActivities().isEmpty());
    }

    @Test
    public void noNotificationWhenTurnedOff() throws Exception {
        signIn();
        // With notifications_enabled false the drive still starts, as the Stop label shows, but no
        // notification is posted.
        Singletons.getSharedPreferences(app).edit().putBoolean("notifications_enabled", false).commit();
        DriveActivity drive = openDrive().get();
        click(drive, R.id.start_button);
        runStartedServices();

        assertEquals("Stop", text(drive, R.id.start_button));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void failedPostsAreQueuedAndRetried() throws Exception {
        signIn();
        ActivityController<DriveActivity> controller = openDrive();
        DriveActivity drive = controller.get();
        // The retry button is looked up once and reused, so the checks below see its visibility
        // and text change on the same view.
        Button retry = (Button) drive.findViewById(R.id.retry_posts_button);

        // During the outage the post fails with the server-failure toast. The drive is kept, and
        // the button shows a count of one.
        fitBit.setOutage(true);
        drive(drive, Duration.ofMinutes(20));
        assertEquals(app.getString(R.string.post_failed_server), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Retry 1 failed posts", retry.getText().toString());

        // Clearing the outage and tapping retry posts the queued drive, and the button is hidden
        // once the queue is empty.
        fitBit.setOutage(false);
        click(drive, R.id.retry_posts_button);
        runStartedServices();
        assertEquals(1, fitBit.loggedActivities().size());
        assertEquals(View.GONE, retry.getVisibility());

        // A connection failure queues the drive and keeps the user signed in; connectivity coming
        // back posts it.
        System.setProperty("fitbit.address", "http://127.0.0.1:9");
        // This 15-minute drive, 900,000 ms, is the one expected at index 1 once connectivity
        // returns.
        drive(drive, Duration.ofMinutes(15));
        assertEquals(app.getString(R.string.post_failed_connection), ShadowToast.getTextOfLatestToast());
        // The count is checked again after the activity pauses and resumes, and the client must
        // still be authorized after a connection failure.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Retry 1 failed posts", retry.getText().toString());
        assertTrue(Singletons.getFitBitClient(app).isAuthorized());

        // The queued drive is sent after a CONNECTIVITY_ACTION broadcast, with no tap on retry.
        System.setProperty("fitbit.address", fitBit.address());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        runStartedServices();
        assertEquals(2, fitBit.loggedActivities().size());
        assertEquals(Duration.ofMinutes(15).toMillis(), fitBit.loggedActivities().get(1).get("duration").getAsLong(), 1000);
    }

    @Test
    public void queueRetriesEachDriveOnceAndStopsAtAConnectionFailure() throws Exception {
        signIn();
        DriveActivity drive = openDrive().get();
        Button retry = (Button) drive.findViewById(R.id.retry_posts_button);
        fitBit.setOutage(true);
        // Two failed drives of 20 and 30 minutes queue in that order, so the button counts 2.
        drive(drive, Duration.ofMinutes(20));
        drive(drive, Duration.ofMinutes(30));
        assertEquals("Retry 2 failed posts", retry.getText().toString());

        fitBit.setOutage(false);
        // With the outage off but the address unreachable, the retry hits a connection failure and
        // the count stays at 2.
        System.setProperty("fitbit.address", "http://127.0.0.1:9");
        click(drive, R.id.retry_posts_button);
        runStartedServices();
        assertEquals("Retry 2 failed posts", retry.getText().toString());

        System.setProperty("fitbit.address", fitBit.address());
        click(drive, R.id.retry_posts_button);
        runStartedServices();
        assertEquals(2, fitBit.loggedActivities().size());
        // The connection failure stopped the retry after the first drive, which went back to the
        // end of the queue.
        assertEquals(Duration.ofMinutes(30).toMillis(), fitBit.loggedActivities().get(0).get("duration").getAsLong(), 1000);
        // With both drives posted the queue is empty and the button is hidden.
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void aDriveFitBitRejectsIsNotQueued() throws Exception {
        signIn();
        // With 99999 as the activity id the post fails with the unknown-failure toast. Unlike an
        // outage, this drive is not queued, so the retry button stays hidden.
        Singletons.getSharedPreferences(app).edit().putString("activity_id", "99999").commit();
        DriveActivity drive = openDrive().get();
        drive(drive, Duration.ofMinutes(20));

        assertEquals(app.getString(R.string.post_failed_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(fitBit.loggedActivities().isEmpty());
        assertEquals(View.GONE, drive.findViewById(R.id.retry_posts_button).getVisibility());
    }

    @Test
    public void unauthorizedPostSignsOut() throws Exception {
        signIn();
        ActivityController<DriveActivity> controller = openDrive();
        // The signed-in client now posts to a new server instance, and the test expects the
        // authentication-failure path and a sign-out.
        fitBit.stop();
        fitBit = new fitbitapi.FitBitApiServer();
        System.setProperty("fitbit.address", fitBit.address());

        drive(controller.get(), Duration.ofMinutes(20));

        assertEquals(app.getString(R.string.post_failed_authentication), ShadowToast.getTextOfLatestToast());
        assertFalse(Singletons.getFitBitClient(app).isAuthorized());
        // Once signed out, the next resume finishes DriveActivity and starts ConnectActivity.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetTapStartsAndStopsTheDrive() throws Exception {
        signIn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetReceiver.class, R.layout.appwidget);
        // onUpdate is called directly so the widget is drawn in its Start state before any tap.
        new WidgetReceiver().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        runStartedServices();
        View view = widgets.getViewFor(id);
        assertEquals("Start", ((TextView) view.findViewById(R.id.start_button)).getText().toString());

        // widgetbg is the tap target. The view is fetched again after the tap, before the label is
        // read.
        view.findViewById(R.id.widgetbg).performClick();
        runStartedServices();
        view = widgets.getViewFor(id);
        assertEquals("Stop", ((TextView) view.findViewById(R.id.start_button)).getText().toString());

        // Twelve minutes is far past the ten-second minimum, so the second tap posts one activity.
        advance(Duration.ofMinutes(12));
        view.findViewById(R.id.widgetbg).performClick();
        runStartedServices();
        assertEquals("Start", ((TextView) widgets.getViewFor(id).findViewById(R.id.start_button)).getText().toString());
        assertEquals(1, fitBit.loggedActivities().size());
    }
}
