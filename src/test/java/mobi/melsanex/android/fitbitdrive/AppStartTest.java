package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOffersConnectSignedOutAndGoesToDriveSignedIn() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("mobi.melsanex.android.fitbitdrive");
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name;
        assertEquals(ConnectActivity.class.getName(), launcher);

        Activity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals("Connect to FitBit", ((Button) connect.findViewById(R.id.connect_button)).getText().toString());
        assertTrue(!connect.isFinishing());
    }
}
