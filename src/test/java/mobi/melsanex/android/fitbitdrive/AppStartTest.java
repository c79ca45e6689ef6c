package mobi.melsanex.android.fitbitdrive;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    private ConnectActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        assertEquals(ConnectActivity.class.getName(), launcher);
        return Robolectric.buildActivity(ConnectActivity.class, main).setup().get();
    }

    @Test
    public void launcherOffersConnectWhenSignedOut() {
        ConnectActivity connect = launch();
        assertEquals("Connect to FitBit", ((Button) connect.findViewById(R.id.connect_button)).getText().toString());
        assertFalse(connect.isFinishing());
    }

    @Test
    public void launcherGoesOnToDriveWhenSignedIn() {
        signIn();
        ConnectActivity connect = launch();
        assertTrue(connect.isFinishing());
        assertEquals(DriveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
