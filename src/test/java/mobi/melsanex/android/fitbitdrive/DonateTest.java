/*
 * Drives the donation features through Robolectric. A DriveActivity that is paused and resumed
 * again and again must raise a donate prompt exactly once. IapActivity must label and enable its
 * donate buttons from whatever products IabHelper holds. Products added with IabHelper.addProduct
 * stay in place across tests, so the @After method clears them. A purchase click in this setup is
 * expected to end in a failure toast rather than a paid donation.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.melsanex.android.fitbitdrive.iap.IapActivity;
import mobi.melsanex.android.fitbitdrive.iap.util.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DonateTest extends AppTestBase {

    /**
     * Runs after every test, so a product added in one test cannot enable buttons in the next.
     */
    @After
    public void storeOffersNothing() {
        IabHelper.removeAllProducts();
    }

    @Test
    public void nagShowsOnTheSixthResumeOfAVersionOnly() throws Exception {
        signIn();
        ActivityController<DriveActivity> drive = openDrive();
        // The loop variable numbers resumes from 2, counting the opening as the first. After four
        // pause/resume cycles five resumes have happened, and no alert dialog may exist yet.
        for (int resume = 2; resume <= 5; resume++) {
            drive.pause().resume();
            idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        drive.pause().resume();
        idle();
        AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.donate_question), shadowOf(nag).getTitle().toString());
        // The neutral button must start an activity whose data is a market: URI for this app's own
        // package. The positive button is then clicked on the same dialog instance.
        nag.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), review.getDataString());
        nag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(IapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A seventh resume must not build a new dialog. The latest alert dialog is still the same
        // object, which is how the test checks that the prompt belongs to the sixth resume alone.
        drive.pause().resume();
        idle();
        assertSame(nag, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withNoProductTheDonateButtonsStayAsLaidOut() {
        IapActivity iap = Robolectric.buildActivity(IapActivity.class).setup().get();
        idle();

        // With no product offered, the Loading setup dialog is the latest dialog and has already
        // been dismissed. The first button stays disabled with its layout text.
        Dialog setup = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Loading), shadowOf(setup).getTitle().toString());
        assertFalse(setup.isShowing());
        Button first = (Button) iap.findViewById(R.id.donate1button);
        assertFalse(first.isEnabled());
        assertEquals("Donate", first.getText().toString());
    }

    @Test
    public void offeredProductsShowPricesAndAPurchaseComesBackUnpaid() {
        // Only the third product is registered, so only donate3button gains the price suffix and
        // becomes enabled. donate1button stays disabled.
        IabHelper.addProduct("donation_three", "$4.99");
        IapActivity iap = Robolectric.buildActivity(IapActivity.class).setup().get();
        idle();
        Button third = (Button) iap.findViewById(R.id.donate3button);
        assertTrue(third.isEnabled());
        assertEquals("Donate $4.99", third.getText().toString());
        assertFalse(iap.findViewById(R.id.donate1button).isEnabled());

        // The purchase flow ends in the donation_failed_try_again toast here, not in a completed
        // donation.
        third.performClick();
        idle();
        assertEquals(app.getString(R.string.donation_failed_try_again), ShadowToast.getTextOfLatestToast());
    }
}
