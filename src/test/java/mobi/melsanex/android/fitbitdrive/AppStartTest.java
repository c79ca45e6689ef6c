/*
 * Checks the manifest's launcher activity, which must be ConnectActivity. Signed out, it stays
 * open. After signIn, it finishes and starts DriveActivity during its first resume.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    private ConnectActivity launchConnect() throws Exception {
        Activity launched = launch();
        // launch resolves the activity from the manifest's launcher entry, so this pins which
        // class that is.
        assertEquals(ConnectActivity.class, launched.getClass());
        return (ConnectActivity) launched;
    }

    @Test
    public void launcherOffersConnectWhenSignedOut() throws Exception {
        ConnectActivity connect = launchConnect();
        assertEquals("Connect to FitBit", ((Button) connect.findViewById(R.id.connect_button)).getText().toString());
        assertFalse(connect.isFinishing());
    }

    @Test
    public void launcherGoesOnToDriveWhenSignedIn() throws Exception {
        // Signing in before launch makes the first onResume see an authorized client. signIn also
        // clears earlier starts, so the next started activity is the one ConnectActivity opened.
        signIn();
        ConnectActivity connect = launchConnect();
        assertTrue(connect.isFinishing());
        assertEquals(DriveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
