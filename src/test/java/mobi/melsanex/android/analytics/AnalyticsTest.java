/*
 * Robolectric checks on Metrics hits, Exceptions.describe, the uncaught-exception handler chain,
 * and LBLog tagging. Google Analytics runs in dry-run mode, so each hit is written to the GAv4 log
 * instead of being sent. awaitHit polls those log lines until one carries every expected
 * parameter.
 */
package mobi.melsanex.android.analytics;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.melsanex.android.log.Exceptions;
import mobi.melsanex.android.log.LBLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;

    @Before
    public void dryRun() {
        app = RuntimeEnvironment.getApplication();
        // Set before each test so no hit leaves the process and each one shows up in the log.
        GoogleAnalytics.getInstance(app).setDryRun(true);
    }

    /** Waits for Google Analytics to log the hit it would have sent with all these parameters. */
    private static void awaitHit(String... parameters) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about ten seconds, because a hit can be logged some time
        // after the call that made it.
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // The line is split on ", " and ": " into tokens. For example, "...: t=event,
                // ec=UIEvent" yields "t=event" and "ec=UIEvent". Every given parameter must be
                // present, in any order.
                if (item.msg.startsWith("Dry run enabled")
                        && Arrays.asList(item.msg.split(", |: ")).containsAll(Arrays.asList(parameters))) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("No hit with " + Arrays.toString(parameters));
    }

    @Test
    public void metricsSendScreensEventsTimingsServicesAndExceptions() throws Exception {
        Metrics metrics = Metrics.getMetrics(app, "Dashboard");
        metrics.screenShown();
        metrics.event(Metrics.EVENT_CATEGORY_UI, Metrics.EVENT_ACTION_BUTTON_PRESS, "start");
        metrics.timedEvent("drive", "post", "fitbit", 1200L);
        metrics.service("resume", 42L);
        metrics.exception("while posting", new IllegalStateException("offline"));

        // The screen name goes out as cd. A service call becomes an event with category Service,
        // the screen name as action, its name as label, and its number as value. exf=0 marks the
        // handled exception as non-fatal.
        awaitHit("t=screenview", "cd=Dashboard");
        awaitHit("t=event", "ec=UIEvent", "ea=Button", "el=start");
        awaitHit("t=timing", "utc=drive", "utv=post", "utl=fitbit", "utt=1200");
        awaitHit("t=event", "ec=Service", "ea=Dashboard", "el=resume", "ev=42");
        awaitHit("t=exception", "exf=0");
    }

    @Test
    public void describeJoinsMessageAndStackTrace() {
        Throwable error = new IllegalStateException("offline");
        // describe joins message and stack trace with CRLF. A null error yields just the message,
        // and a null message yields output starting with the exception's own string form.
        assertEquals("while posting\r\n" + Exceptions.getStackTrace(error), Exceptions.describe("while posting", error));
        assertEquals("while posting", Exceptions.describe("while posting", null));
        assertTrue(Exceptions.describe(null, error).startsWith("java.lang.IllegalStateException: offline"));
    }

    @Test
    public void uncaughtExceptionsAreReportedThenPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Recording handler installed as the previous default, so the reporter has something to
        // pass the crash on to. The finally block restores the original handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn.add(throwable);
            }
        });
        try {
            Exceptions.setExceptionHandler(app);
            // The cast checks that setExceptionHandler installed an ExceptionReporter as the
            // default handler.
            ExceptionReporter reporter = (ExceptionReporter) Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(reporter.getExceptionParser() instanceof MelsaNexExceptionParser);
            Throwable crash = new IllegalStateException("crash");
            reporter.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn.get(0));
            // exf=1 marks the uncaught crash as fatal.
            awaitHit("t=exception", "exf=1");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void lbLogTagsEachLineWithItsCaller() {
        ShadowLog.clear();
        // Only the warning reaches the log, so debug output is dropped here. The tag starts with
        // the caller's class and method names and a colon.
        LBLog.d("not in a release build");
        LBLog.w("low fuel");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(1, logs.size());
        assertEquals("low fuel", logs.get(0).msg);
        assertTrue(logs.get(0).tag, logs.get(0).tag.startsWith("AnalyticsTest.lbLogTagsEachLineWithItsCaller:"));
    }
}
