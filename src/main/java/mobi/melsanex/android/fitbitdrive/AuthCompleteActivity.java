/*
 * Finishes sign-in after the redirect: each time the screen resumes, a background task passes this
 * activity's intent, whose data is the redirect URL when launched from AuthorizationActivity, to
 * the shared client's handleAuthResponse, and each start reports a screen view.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import mobi.melsanex.android.analytics.Metrics;

public class AuthCompleteActivity extends Activity {

	public static final String AUTH_COMPLETE_URI = "drivebit://drivebit/";

    Metrics metrics;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        metrics = Metrics.getMetrics(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread, and runs again on every resume.
				Singletons.getFitBitClient(AuthCompleteActivity.this)
						.handleAuthResponse(
								AuthCompleteActivity.this.getIntent(), AuthCompleteActivity.this);
				return null;
			}
		}.execute();
	}

    @Override
    protected void onStart() {
        super.onStart();
        metrics.screenShown();
    }
}
