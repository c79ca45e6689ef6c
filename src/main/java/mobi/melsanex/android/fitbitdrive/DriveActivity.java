/*
 * Main screen for timing a drive. It keeps no drive state of its own: it sends DriveService
 * actions (start, stop, cancel, resume) and redraws its buttons and chronometer from the
 * DRIVE_STATUS broadcasts the service sends back, keeping the last active flag in isActive. While
 * resumed it also shows a retry button labelled with the count of activities left in the persisted
 * FitBitActivity queue, refreshed on resume and on each PERSISTED_DRIVES_HANDLED broadcast, and it
 * can offer a review or donation dialog. Receivers are registered in onResume and unregistered in
 * onPause.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.tape.ObjectQueue;

import java.io.IOException;
import java.text.NumberFormat;

import mobi.melsanex.android.analytics.Metrics;
import mobi.melsanex.android.fitbitdrive.iap.IapActivity;

public class DriveActivity extends Activity {

	protected static final String TAG = Activity.class.getSimpleName();
	private BroadcastReceiver driveStatusReceiver;
	/**
	 * Last active flag from a status broadcast; it decides whether the start button stops or
	 * starts a drive, and is false until the first broadcast arrives.
	 */
	private boolean isActive = false;
	private Chronometer timer;
	private Button startButton;
	private BroadcastReceiver persistedPostStatusReceiver;
	private Button retryButton;
	private String retryTasksFormat;
	private NumberFormat numberFormat;
	private RelativeLayout buttonContainer;
	private Button cancelButton;

    private Metrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        metrics = Metrics.getMetrics(this);

		retryTasksFormat = getString(R.string.retry_failed_posts_format);
		numberFormat = NumberFormat.getNumberInstance();

		setContentView(R.layout.activity_drive);
		startButton = (Button) findViewById(R.id.start_button);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		timer = (Chronometer) findViewById(R.id.timer);
		retryButton = (Button)findViewById(R.id.retry_posts_button);
		buttonContainer = (RelativeLayout)findViewById(R.id.buttonContainer);
		// Lets the container show its children's pressed and focused states in its own drawable
		// state.
		buttonContainer.setAddStatesFromChildren(true);

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stopping shows a non-cancelable progress dialog that closes when a DRIVE_POSTED
				// local broadcast arrives.
				if (isActive) {
					final ProgressDialog progressDialog = new ProgressDialog(DriveActivity.this, 0);
					progressDialog.setTitle(getString(R.string.posting_to_fitbit));
					progressDialog.setMessage(getString(R.string.posting_to_fitbit_please_wait));
					progressDialog.setCancelable(false);
					progressDialog.show();

					// No skip-edit extra is set, so the service may open the edit screen when that
					// preference is on.
					startService(new Intent(DriveActivity.this, DriveService.class)
							.setAction(DriveService.ACTION_STOP_DRIVE));
					LocalBroadcastManager
							.getInstance(DriveActivity.this)
							.registerReceiver(new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									//Guarding against the progressDialog being killed someway else
									try{
										progressDialog.dismiss();
									}catch(IllegalArgumentException e){}
									LocalBroadcastManager
											.getInstance(context)
											.unregisterReceiver(this);
								}
							}, new IntentFilter("com.melsanex.fitbitdrive.DRIVE_POSTED"));
				} else {
					startService(new Intent(DriveActivity.this,
							DriveService.class)
							.setAction(DriveService.ACTION_START_DRIVE));
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(DriveActivity.this)
						.setTitle(getString(R.string.cancel_confirm_title))
						.setPositiveButton(getString(R.string.cancel_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel clears the stored start time in the service
										// without posting anything.
										startService(new Intent(DriveActivity.this,
												DriveService.class)
												.setAction(DriveService.ACTION_CANCEL_DRIVE));
										dialog.dismiss();
									}
								}
						)
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setMessage("Are you sure you'd like to cancel this travel?")
						.create().show();
			}
		});

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled right away so repeated taps don't start more posts; CheckRetryCount
				// enables it again while items remain.
				retryButton.setEnabled(false);
				// Started without drive extras, the same way ConnectivityMonitorReceiver starts
				// it, to retry the persisted posts.
				Intent postPersisted = new Intent(DriveActivity.this, PostActivityService.class);
				startService(postPersisted);
				Toast.makeText(DriveActivity.this, getString(R.string.retrying_failed_posts), Toast.LENGTH_LONG).show();
			}
		});

		driveStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isActive = intent.getBooleanExtra(
						DriveService.EXTRA_BOOLEAN_DRIVE_ACTIVE, false);

				// Defaults to -1 when the extra is absent, which happens for broadcasts forced to
				// inactive.
				long startTime = intent.getLongExtra(
						DriveService.EXTRA_LONG_DRIVE_START_TIME_MILLIS, -1);

				if (isActive) {
					cancelButton.setVisibility(View.VISIBLE);
					timer.setVisibility(View.VISIBLE);
					startButton.setText(context.getString(R.string.stop));
					// Converts the wall-clock start time into the chronometer's elapsedRealtime
					// base: a drive started 90,000 ms ago gives base = elapsedRealtime - 90,000,
					// so the timer shows 1:30 and keeps counting.
					timer.setBase(SystemClock.elapsedRealtime()
							- (System.currentTimeMillis() - startTime));
					timer.start();
				} else {
					cancelButton.setVisibility(View.GONE);
					timer.setVisibility(View.GONE);
					startButton.setText(context.getString(R.string.start));
				}
				DriveActivity.this.isActive = isActive;
			}
		};

		persistedPostStatusReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// A finished queue run changes the pending count, so it is counted again off the
				// UI thread.
				new CheckRetryCount().execute();
			}};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_drive, menu);

		MenuItem settings = menu.findItem(R.id.menu_settings);
		settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(DriveActivity.this,
						PreferencesActivity.class));
				return true;
			}
		});

		MenuItem logOut = menu.findItem(R.id.menu_logout);
		logOut.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new AlertDialog.Builder(DriveActivity.this)
						.setTitle(getString(R.string.disconnect_confirm_title))
						.setMessage(getString(R.string.disconnect_confirm_message))
						.setPositiveButton(getString(R.string.disconnect_confirm_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// Deauthorizes the shared client and closes the screen.
										Singletons.getFitBitClient(
												DriveActivity.this).deAuthorize();
										DriveActivity.this.finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dialog.dismiss();
									}
								}).create().show();
				return true;
			}
		});

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without authorization the screen closes and opens ConnectActivity.
		if (!Singletons.getFitBitClient(this).isAuthorized()) {
			finish();
			startActivity(new Intent(this, ConnectActivity.class));
		}

		// Receivers are registered before RESUME_DRIVE is sent, so the status broadcast it
		// triggers reaches driveStatusReceiver and restores the buttons and timer.
		registerReceiver(driveStatusReceiver, new IntentFilter(
				DriveService.ACTION_DRIVE_STATUS));
		registerReceiver(persistedPostStatusReceiver, new IntentFilter("com.melsanex.fitbitdrive.PERSISTED_DRIVES_HANDLED"));
		startService(new Intent(this, DriveService.class).setAction(DriveService.ACTION_RESUME_DRIVE));
		// Refreshes the retry count on every resume, since posts may have finished while the
		// screen was away.
		new CheckRetryCount().execute();
		new BegForMoneyTask().execute();
	}

	/**
	 * Counts resumes per app version in this activity's private preferences and builds the review
	 * or donate dialog in the background, showing it in onPostExecute.
	 */
	private class BegForMoneyTask extends AsyncTask<Void, Void, AlertDialog.Builder>{

		public static final String USE_COUNT = "UseCount";
		public static final String LATEST_REQUEST = "latestRequest";

		@Override
		protected AlertDialog.Builder doInBackground(Void... params) {
			AlertDialog.Builder alertDialog = null;
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			int useCount = p.getInt(USE_COUNT, 0);
			SharedPreferences.Editor edit = p.edit();

			int versionCode = getVersionCode();

			int latestRequest = p.getInt(LATEST_REQUEST, -1);

			// A newer version code, or a first run where latestRequest is -1, records the version
			// and resets the count without counting this resume. Example: after installing version
			// 7, the first resume stores 7 with count 0, the next five resumes raise the count to
			// 1 through 5, and the fifth of those shows the dialog; later resumes go past 5 and
			// never show it again until the version changes.
			if(latestRequest < versionCode){
				edit.putInt(LATEST_REQUEST, versionCode);
				edit.putInt(USE_COUNT, 0);
				edit.apply();
			}else{
				useCount += 1;
				edit.putInt(USE_COUNT, useCount);
				edit.apply();

				if(useCount == 5){
					alertDialog = new AlertDialog.Builder(DriveActivity.this)
							.setTitle(getString(R.string.donate_question))
							.setMessage(getString(R.string.donate_message))
							.setCancelable(true)
							.setNeutralButton(getString(R.string.review), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									// Opens the store app's listing for this package, falling back
									// to the web listing when no app handles the market URI.
									Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									try {
										startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
									}
								}
							})
							.setNegativeButton(getString(R.string.no_thank_you), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							})
							.setPositiveButton(getString(R.string.donate), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									startActivity(new Intent(DriveActivity.this, IapActivity.class));
								}
							});
				}
			}

			return alertDialog;
		}

		@Override
		protected void onPostExecute(AlertDialog.Builder alertDialog) {
			// Null means this resume didn't bring the count to exactly five.
			if(alertDialog != null){
				alertDialog.create().show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume, so broadcasts are not delivered while paused.
		unregisterReceiver(driveStatusReceiver);
		unregisterReceiver(persistedPostStatusReceiver);
	}

    @Override
    protected void onStart() {
        metrics.screenShown();
        super.onStart();
    }

	/**
	 * Counts persisted activity posts on a background thread and updates the retry button on the
	 * UI thread.
	 */
	private class CheckRetryCount extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// An IOException opening the queue leaves the count at 0, which hides the retry
			// button.
			Integer queueSize = 0;
			try {
				ObjectQueue<FitBitActivity> activityQueue = FitBitActivity.create(DriveActivity.this);
				queueSize = activityQueue.size();
			} catch (IOException e) {
				Log.e(TAG, "Exception while creating the persisted activity post queue", e);
			}
			return queueSize;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result > 0){
				retryButton.setEnabled(true);
				retryButton.setVisibility(View.VISIBLE);
				// Example: with 3 pending posts, the locale-formatted "3" is put into the retry
				// label format.
				retryButton.setText(String.format(retryTasksFormat, numberFormat.format(result)));
			}else{
				retryButton.setVisibility(View.GONE);
			}
		}
	}

	private int getVersionCode() {
		// Stays -1 if the package info can't be found.
		int result = -1;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			result = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
}
