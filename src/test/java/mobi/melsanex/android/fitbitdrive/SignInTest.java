/*
 * Follows sign-in from ConnectActivity to DriveActivity. Connect opens an OAuth 2 authorization
 * URL on the fitBit server with response_type=token. AuthorizationActivity loads that URL in a
 * WebView, and the WebView client intercepts the redirect that carries the token in its fragment.
 * AuthCompleteActivity then stores the token and restarts ConnectActivity, which finishes at once
 * and opens DriveActivity. The second test passes the token in the query instead, then signs out
 * through the options menu.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    /**
     * Takes the next started activity from the shadow application and fails unless it is of the
     * expected class. Each call consumes one intent, so the calls must follow the order in which
     * activities start.
     */
    private Intent nextActivity(Class<?> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void connectSignsInThroughFitBitsRedirectAndOpensDrive() throws Exception {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        click(connect, R.id.connect_button);
        Intent authorize = nextActivity(AuthorizationActivity.class);
        assertTrue(authorize.getDataString().startsWith(fitBit.address() + "/oauth2/authorize?"));
        assertTrue(authorize.getDataString().contains("response_type=token"));

        AuthorizationActivity authorization = Robolectric.buildActivity(AuthorizationActivity.class, authorize).setup().get();
        WebView webView = (WebView) authorization.findViewById(R.id.webview);
        assertEquals(authorize.getDataString(), shadowOf(webView).getLastLoadedUrl());
        // The token is issued by the server, so the client's later API calls with it are accepted.
        String token = fitBit.issueToken();
        // shouldOverrideUrlLoading must return true for the app's drivebit redirect, whose token
        // sits in the fragment after #.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "drivebit://drivebit/#access_token=" + token + "&token_type=Bearer"));

        AuthCompleteActivity complete = Robolectric.buildActivity(AuthCompleteActivity.class,
                nextActivity(AuthCompleteActivity.class)).setup().get();
        idle();
        assertTrue(complete.isFinishing());
        ConnectActivity restarted = Robolectric.buildActivity(ConnectActivity.class, nextActivity(ConnectActivity.class)).setup().get();
        assertTrue(restarted.isFinishing());
        nextActivity(DriveActivity.class);
        // The stored token is the one FitBit issued: the catalogue answers it.
        assertFalse(Singletons.getFitBitClient(app).getAvailableActivities().isEmpty());
    }

    @Test
    public void tokenInTheQuerySignsInAndLogOutSignsOut() throws Exception {
        // Here the token is in the query after ? rather than in the fragment, and sign-in must
        // still succeed.
        Robolectric.buildActivity(AuthCompleteActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("drivebit://drivebit/?access_token=" + fitBit.issueToken()))).setup();
        idle();
        assertTrue(Singletons.getFitBitClient(app).isAuthorized());

        DriveActivity drive = openDrive().get();
        // Invokes the logout menu item as if it were picked from the options panel. The call
        // returns true only if the activity handled it.
        assertTrue(drive.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_logout, 0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.disconnect_confirm_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(Singletons.getFitBitClient(app).isAuthorized());
        assertTrue(drive.isFinishing());
        // After sign-out, a new ConnectActivity no longer finishes itself, unlike the signed-in
        // restart in the first test.
        assertFalse(Robolectric.buildActivity(ConnectActivity.class).setup().get().isFinishing());
    }
}
