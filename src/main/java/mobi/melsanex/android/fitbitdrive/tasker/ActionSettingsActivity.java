package mobi.melsanex.android.fitbitdrive.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import mobi.melsanex.android.analytics.Metrics;
import mobi.melsanex.android.fitbitdrive.FitBitClient;
import mobi.melsanex.android.fitbitdrive.R;
import mobi.melsanex.android.fitbitdrive.Singletons;

/**
 * Tasker plugin edit screen: picks one drive action and returns it to the host as the plugin
 * Bundle.
 */
public class ActionSettingsActivity extends Activity {
	Spinner actionSpinner;
	Button okButton;
	private boolean finishOnPause = false;
	Metrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metrics = Metrics.getMetrics(this);
		FitBitClient client = Singletons.getFitBitClient(this);
		
		// Without authorization only an explanatory layout is shown, and actionSpinner and
		// okButton stay null.
		if (client.isAuthorized()) {
			setContentView(R.layout.activity_tasker_settings);
	
			actionSpinner = (Spinner) findViewById(R.id.action_type);
			okButton = (Button) findViewById(R.id.button_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					okButtonClick();
				}
			});
		} else {
			setContentView(R.layout.activity_tasker_settings_not_logged_in);
			// No result is set on this path, so leaving the screen ends the edit without a
			// configured action.
			finishOnPause = true;
		}

	}
	
	@Override
	protected void onPause() {
		// The isFinishing check avoids calling finish a second time when the activity is already
		// closing.
		if (finishOnPause && !isFinishing()) {
			finish();
		}
		super.onPause();
	}

	public void okButtonClick() {
		final Intent resultIntent = new Intent();
		/*
		 * This extra is the data to ourselves, read back by the
		 * BroadcastReceiver. Anything placed in this Bundle must be
		 * available to the host's class loader, so only standard objects
		 * such as String are stored.
		 */
		final Bundle resultBundle = new Bundle();

		/*
		 * The blurb is concise status text to be displayed in the host's UI.
		 */
		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionSpinner.getSelectedItem().toString());
		// The selected item id is used as an index into ACTIONS. Spinner item ids must equal
		// positions 0-3 in ACTIONS order, or the wrong action is stored or the index goes out of
		// range.
		resultBundle.putString("driveActionToTake", TaskerConstants.ACTIONS[(int)actionSpinner.getSelectedItemId()]);

		/*
		 * Attach the resultBundle as the Bundle extra
		 * com.twofortyfouram.locale.intent.extra.BUNDLE.
		 */
		resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

		setResult(RESULT_OK, resultIntent);

		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		metrics.screenShown();
	}

}
