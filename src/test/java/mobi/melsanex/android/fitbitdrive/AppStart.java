package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start (README): Android's part, played by Robolectric. Resolves the manifest's launcher
 * intent, brings that activity to resumed with the FitBit stand-in running, and prints its screen.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println(app.getString(R.string.app_name) + ": " + activity.getClass().getSimpleName()
                + " (FitBit stand-in at " + fitBit.address() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
