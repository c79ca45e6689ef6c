/*
 * Receives one recorded drive per intent and posts it to FitBit through the shared client, then
 * retries drives saved earlier in a persistent tape queue. onCreate must succeed in building the
 * client and queue before any intent is handled. onHandleIntent reads the extras and rejects
 * drives of 10 seconds or less with a toast. It broadcasts ACTION_DRIVE_POSTED in both branches,
 * then drains the queue unless the fresh post said to stop. postActivity maps each failure status
 * to a message, to whether the drive is re-queued, and to whether further posting should go on, so
 * failed drives can be appended to the same queue being drained.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.squareup.tape.ObjectQueue;

import java.io.IOException;
import java.text.DecimalFormat;

public class PostActivityService extends IntentService {
  /**
   * Drives must last strictly longer than this many milliseconds to be posted; for example, 9500
   * ms is rejected and the toast shows "9.5".
   */
  private static final int MINIMUM_DRIVE_TIME = 10000;
  public static final String ACTION_DRIVE_POSTED = "com.melsanex.fitbitdrive.DRIVE_POSTED";
  public static final String ACTION_PERSISTED_DRIVES_HANDLED = "com.melsanex.fitbitdrive.PERSISTED_DRIVES_HANDLED";
  public static final String EXTRA_LONG_STARTTIME_MILLIS = "startTime";
  public static final String EXTRA_LONG_DURATION_MILLIS = "duration";
  public static final String EXTRA_INT_ACTIVITY_ID = "activity_id";
  public static final String EXTRA_STRING_CUSTOM_ACTIVITY_NAME = "activity_name";
  static final String TAG = PostActivityService.class.getSimpleName();
  private FitBitClient fitBitClient;
  /**
   * Holds drives whose post failed in a retryable way; it stays null if creating it threw
   * IOException, and both places that use it check for that.
   */
  private ObjectQueue<FitBitActivity> activityQueue;
  private DecimalFormat decimalFormat;

  @SuppressWarnings("unused")
  public PostActivityService() {
    super("PostActivityService");
  }

  @Override
  public void onCreate() {
    decimalFormat = new DecimalFormat();
    // Limits the seconds value in the short-drive toast to one decimal place.
    decimalFormat.setMaximumFractionDigits(1);
    super.onCreate();
    try {
      fitBitClient = Singletons.getFitBitClient(this);
      activityQueue = FitBitActivity.create(this);
    } catch (IOException ex) {
      Log.e(TAG, "Couldn't create persistantQueue");
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The -1 defaults mark missing extras; a negative start time skips posting but still
    // broadcasts and still drains the queue.
    long startTime = intent.getLongExtra(EXTRA_LONG_STARTTIME_MILLIS, -1);
    long duration = intent.getLongExtra(EXTRA_LONG_DURATION_MILLIS, -1);
    int activityId = intent.getIntExtra(EXTRA_INT_ACTIVITY_ID, -1);
    String activityName = intent.getStringExtra(EXTRA_STRING_CUSTOM_ACTIVITY_NAME);
    boolean shouldContinue = true;

    if (startTime >= 0) {
      try {
        if (duration > MINIMUM_DRIVE_TIME) {
          shouldContinue = postActivity(startTime, duration, activityId, activityName, true);
        } else {
          showToast(this, String.format(getString(R.string.short_commute_warning_format), decimalFormat.format(duration / 1000f)));
        }
      } finally {
        // Sent from finally so listeners hear about the drive even if posting throws.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DRIVE_POSTED));
      }
    } else {
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DRIVE_POSTED));
    }

    // False only after an authorization failure, a connection failure or an unauthorized client;
    // in those cases the queue is left for a later run.
    if(shouldContinue){
      postPersistedActivities();
    }
  }

  private void postPersistedActivities() {
    // The size is read once, so drives re-appended during this loop are not retried again in the
    // same pass, and each stored drive is tried at most once per call.
    int size = activityQueue == null ? 0 : activityQueue.size();
    for (int i = 0; i < size; i++) {
      // The entry is removed before posting; if the post fails retryably, postActivity appends it
      // again at the tail, so nothing retryable is lost.
      FitBitActivity poll = activityQueue.peek();
      activityQueue.remove();
      // Stopping here leaves the unvisited entries in the queue.
      if (!postActivity(poll.startTime, poll.duration, poll.activityId, poll.activityName, false)) {
        break;
      }
    }
    sendBroadcast(new Intent(ACTION_PERSISTED_DRIVES_HANDLED));
  }

  /**
   * Returns whether later posts should still be tried; show is true only for the fresh drive, so
   * queued retries post silently. An unauthorized client returns false with no post, no toast and
   * no queueing.
   */
  private boolean postActivity(long startTime, long duration, int activityId, String activityName, boolean show) {

    boolean shouldContinue;

    if (!fitBitClient.isAuthorized()) {
      shouldContinue = false;
    } else {
      FitBitClient.PostResponse postResponse = fitBitClient.postDriveActivity(startTime, duration, activityId, activityName);
      boolean persist;
      String message;
      if (!postResponse.success()) {
        // Defaults for a failure: keep the drive for retry and keep going; the cases below
        // override these.
        shouldContinue = true;
        persist = true;
        Log.w(TAG, "Post failed due to " + postResponse.status);
        switch (postResponse.status) {
          case FAILURE_AUTH:
            // Deauthorizing makes isAuthorized false, so later calls stop early; the drive is
            // still queued.
            message = getString(R.string.post_failed_authentication);
            shouldContinue = false;
            fitBitClient.deAuthorize();
            break;
          case FAILURE_CLIENT:
            // This status drops the drive instead of queueing it, while later posts continue.
            message = getString(R.string.post_failed_unknown);
            persist = false;
            shouldContinue = true;
            break;
          case FAILURE_IO:
            message = getString(R.string.post_failed_connection);
            shouldContinue = false;
            break;
          case FAILURE_SERVER:
            message = getString(R.string.post_failed_server);
            break;
          case FAILURE_UNKNOWN:
            message = getString(R.string.post_failed_unknown_try_again);
            break;
          default:
            message = getString(R.string.post_failed_unknown_try_again);
            break;
        }
        if (persist && activityQueue != null) {
          activityQueue.add(new FitBitActivity(startTime, duration, activityId, activityName));
        }
      } else {
        shouldContinue = true;
        message = getString(R.string.post_success);
      }
      if (show) {
        showToast(this, message);
      }
    }
    return shouldContinue;
  }

  private void showToast(final Context context, final String message) {
    // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
    new Handler(getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      }
    });
  }
}
