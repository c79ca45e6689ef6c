/*
 * Entry screen that starts FitBit sign-in from the connect button. Each time it resumes with the
 * client already authorized, it opens DriveActivity and finishes itself. The metrics field is set
 * in onCreate, before onStart reads it.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mobi.melsanex.android.analytics.Metrics;

/**
 * The start: offers Connect while signed out and goes on to DriveActivity once signed in.
 */
public class ConnectActivity extends Activity {

	private Metrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metrics = Metrics.getMetrics(this);
		setContentView(R.layout.activity_connect);

		findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Singletons.getFitBitClient(ConnectActivity.this).loadAuthorizationUrl(ConnectActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so coming back from sign-in moves on without another tap.
		// Finishing keeps this screen off the back stack.
		if (Singletons.getFitBitClient(this).isAuthorized()) {
			startActivity(new Intent(this, DriveActivity.class));
			finish();
		}
	}

	@Override
	protected void onStart() {
		// Uses the metrics assigned in onCreate, which runs before onStart.
		metrics.screenShown();
		super.onStart();
	}
}
