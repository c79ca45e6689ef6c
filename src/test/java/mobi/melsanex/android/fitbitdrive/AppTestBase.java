package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executor;

import fitbitapi.FitBitApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app's tests: the FitBit stand-in with the app pointed at it, a
 * fresh process (no cached client), and the services Android would run for the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FitBitApiServer fitBit;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        fitBit = new FitBitApiServer();
        System.setProperty("fitbit.address", fitBit.address());
        ReflectionHelpers.setStaticField(Singletons.class, "fitBitClient", null);
        app = RuntimeEnvironment.getApplication();
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // AsyncTasks run where they are executed; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void stopHost() {
        fitBit.stop();
        System.clearProperty("fitbit.address");
    }

    /** Hands the app FitBit's sign-in redirect with a token the stand-in issued. */
    protected String signIn() {
        String token = fitBit.issueToken();
        Robolectric.buildActivity(AuthCompleteActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(AuthCompleteActivity.AUTH_COMPLETE_URI + "#access_token=" + token))).setup();
        idle();
        shadowOf(app).clearNextStartedActivities();
        return token;
    }

    /** Starts the app as the launcher does: the manifest's launcher activity, resumed. */
    protected Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Runs each service the app started, as Android would, until none is left. */
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            service.destroy();
            idle();
        }
    }

    protected ActivityController<DriveActivity> openDrive() throws Exception {
        ActivityController<DriveActivity> drive = Robolectric.buildActivity(DriveActivity.class).setup();
        runStartedServices();
        return drive;
    }

    /** Starts a drive from DriveActivity, lets it last, and stops it. */
    protected void drive(DriveActivity drive, Duration length) throws Exception {
        click(drive, R.id.start_button);
        runStartedServices();
        advance(length);
        click(drive, R.id.start_button);
        runStartedServices();
    }
}
