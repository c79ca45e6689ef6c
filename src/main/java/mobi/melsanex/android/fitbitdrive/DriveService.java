/*
 * Tracks one drive at a time as a start timestamp in shared preferences, where -1 (key absent)
 * means no drive is running. Each intent is handled on the IntentService worker thread: start
 * stores the current time, stop computes the duration and either opens the edit screen or hands
 * the drive to PostActivityService, cancel clears the time without posting, and resume only
 * reports state. Every change is announced with an ACTION_DRIVE_STATUS broadcast carrying the
 * active flag and, when known, the start time.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import mobi.melsanex.android.analytics.Metrics;

public class DriveService extends IntentService {

	public static final String ACTION_RESUME_DRIVE = "com.melsanex.fitbitdrive.RESUME_DRIVE";
	public static final String ACTION_START_DRIVE = "com.melsanex.fitbitdrive.START_DRIVE";
	public static final String ACTION_STOP_DRIVE = "com.melsanex.fitbitdrive.STOP_DRIVE";
	public static final String ACTION_CANCEL_DRIVE = "com.melsanex.fitbitdrive.CANCEL_DRIVE";
	public static final String ACTION_TOGGLE_DRIVE = "com.melsanex.fitbitdrive.TOGGLE_DRIVE";
	public static final String EXTRA_BOOLEAN_DRIVE_ACTIVE = "DRIVE_ACTIVE";
	public static final String EXTRA_BOOLEAN_FORCE_SKIP_EDIT = "SKIP_EDIT";
	public static final String EXTRA_LONG_DRIVE_START_TIME_MILLIS = "START_TIME";
	public static final String ACTION_DRIVE_STATUS = "com.melsanex.fitbitdrive.DRIVE_STATUS";
	private static final String TAG = DriveService.class.getSimpleName();
	private static final String PREF_KEY_START_TIME = "startTime";
    private Metrics metrics;
	private SharedPreferences prefs;

	public DriveService() {
		super("FitBit Drive Service");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        metrics = Metrics.getMetrics(this);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// Fetched for each intent before any helper runs, since every helper reads or writes
		// prefs.
		prefs = Singletons.getSharedPreferences(this);
		String action = intent.getAction();

		if (ACTION_START_DRIVE.equals(action)) {
			metrics.event("service", "start", "drive");
			startDrive();
		} else if (ACTION_STOP_DRIVE.equals(action)) {
            metrics.event("service", "start", "stop");
			stopDrive(intent.getBooleanExtra(EXTRA_BOOLEAN_FORCE_SKIP_EDIT, false));
		} else if (ACTION_RESUME_DRIVE.equals(action)) {
            metrics.event("service", "start", "resume");
			resumeDrive();
		} else if (ACTION_CANCEL_DRIVE.equals(action)) {
            metrics.event("service", "start", "cancel");
			cancelDrive();
		} else if (ACTION_TOGGLE_DRIVE.equals(action)) {
            metrics.event("service", "start", "toggle");
			// Toggle decides from the stored start time, not from any screen state.
			if (isDriveActive()) {
				stopDrive(false);
			} else {
				startDrive();
			}
		}
	}

	private void startDrive() {
		long currentTimeMillis = System.currentTimeMillis();
		// commit writes synchronously, so the start time is saved before the status goes out.
		prefs.edit().putLong(PREF_KEY_START_TIME, currentTimeMillis).commit();
		sendStatusIntent(true, currentTimeMillis);
	}

	/**
	 * Stops the drive and either opens the edit activity or posts it directly.
	 *
	 * @param forceSkipEditPage
	 * 		when false, potentially triggers the drive edit activity,
	 * 		when true, skips the edit view and just posts
	 */
	private void stopDrive(boolean forceSkipEditPage) {
		// The inactive status goes out before posting, so listeners update even if the post path
		// throws.
		sendStatusIntentInactive();
		long startTime = getStartTime();
		// Example: started at 1,000,000 and stopped at 1,600,000 gives a duration of 600,000 ms,
		// that is 10 minutes.
		long duration = System.currentTimeMillis() - startTime;
		metrics.timedEvent("service", "duration", "drive", duration);
		try {
			// if edit is enabled, potentially open the Edit Activity; with no drive (-1) there is
			// nothing to edit, and PostActivityService only drains the queue.
			if (!forceSkipEditPage && -1 != startTime
					&& prefs.getBoolean(
					"edit_before_save", false)) {
				Intent intent = new Intent(this, EditBeforeSubmittingActivity.class);
				populateIntentWithExtras(intent, startTime, duration);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				postActivityToFitBit(startTime, duration);
			}
		} finally {
			// Clearing in finally ends the drive even if opening the edit screen or posting
			// throws, so the next start begins fresh.
			resetStartTime();
		}

	}

	private void cancelDrive() {
		// Removing the key is what makes the drive inactive; no post is made.
		resetStartTime();
		sendStatusIntentInactive();
	}

	private void resumeDrive() {
		sendStatusIntentFromPrefs();
	}

	private void sendStatusIntent(Boolean forcedStartStatus,
								  Long forcedStartTime) {
		Intent intent = new Intent(ACTION_DRIVE_STATUS);
		boolean isDriveActive;
		Long startTime;

		// if we didn't explicitly force a value, then check our data
		if (forcedStartStatus == null) {
			startTime = getStartTime();
			// With no stored time, startTime is -1 and is still attached, so receivers see an
			// inactive drive with -1.
			isDriveActive = -1 != startTime;
		} else {
			startTime = forcedStartTime;
			isDriveActive = forcedStartStatus;
		}

		intent.putExtra(EXTRA_BOOLEAN_DRIVE_ACTIVE, isDriveActive);
		// A forced inactive status passes null, so the extra is left out and receivers fall back
		// to their own default.
		if (null != startTime)
			intent.putExtra(EXTRA_LONG_DRIVE_START_TIME_MILLIS, startTime);

		sendBroadcast(intent);
	}

	boolean isDriveActive() {
		// Uses the same -1 test as sendStatusIntent.
		return -1 != getStartTime();
	}

	private void sendStatusIntentFromPrefs() {
		sendStatusIntent(null, null);
	}

	private void sendStatusIntentInactive() {
		sendStatusIntent(false, null);
	}

	private long getStartTime() {
		return prefs.getLong(PREF_KEY_START_TIME, -1);
	}

	private void resetStartTime() {
		prefs.edit().remove(PREF_KEY_START_TIME).commit();
	}

	private void postActivityToFitBit(long startTime, long duration) {
		Intent intent = new Intent(this, PostActivityService.class);
		populateIntentWithExtras(intent, startTime, duration);
		startService(intent);
	}

	private void populateIntentWithExtras(Intent intent, long startTime,
										  long duration) {

		// The preferred id is stored as text and parsed here, so it must be a decimal integer or
		// parseInt throws NumberFormatException.
		Integer activityId = Integer.parseInt(PreferencesActivity
				.getPreferredActivityId(this));
		String activityName = PreferencesActivity.getPreferredCustomName(this);

		Log.i(TAG, String.format("POSTING to FitBit with %d,%d", startTime,
				duration));

		// The edit screen and the post service are both started with these same four extras.
		intent.putExtra("activity_id", activityId);
		intent.putExtra("duration", duration);
		intent.putExtra("startTime", startTime);
		intent.putExtra("activity_name", activityName);
	}
}
