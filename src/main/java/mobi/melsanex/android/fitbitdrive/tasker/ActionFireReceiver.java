/*
 * Carries out a plugin action fired by the host app. It reads the Bundle that
 * ActionSettingsActivity saved, matches its driveActionToTake string against
 * TaskerConstants.ACTIONS by position, and starts DriveService with the matching intent action. A
 * missing bundle or an unknown value shows a configuration error toast.
 */
package mobi.melsanex.android.fitbitdrive.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import mobi.melsanex.android.analytics.Metrics;
import mobi.melsanex.android.fitbitdrive.DriveService;
import mobi.melsanex.android.fitbitdrive.R;

public class ActionFireReceiver extends BroadcastReceiver {
	Metrics metrics;
	@Override
	public void onReceive(Context context, Intent intent) {
		metrics = Metrics.getMetrics(context, ActionFireReceiver.class.getSimpleName());
		// The key must match the one ActionSettingsActivity uses when it attaches its result
		// bundle.
		Bundle args = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		if (args == null) {
			Toast.makeText(context, context.getString(R.string.tasker_configure_error), Toast.LENGTH_LONG).show();
			return;
		}
		
		String actionType = args.getString("driveActionToTake");
		
		// The branches depend on ACTIONS order: index 0 starts, 1 stops, 2 cancels and 3 toggles,
		// the same indices the settings spinner saves.
		if (TaskerConstants.ACTIONS[0].equals(actionType)) {
			// Only the start action records a screen view.
			metrics.screenShown();
			context.startService(new Intent(context, DriveService.class).setAction("com.melsanex.fitbitdrive.START_DRIVE"));
		} else if (TaskerConstants.ACTIONS[1].equals(actionType)) {
			// The SKIP_EDIT extra goes only with the stop action.
			context.startService(new Intent(context, DriveService.class).setAction("com.melsanex.fitbitdrive.STOP_DRIVE").putExtra("SKIP_EDIT", true));
		} else if (TaskerConstants.ACTIONS[2].equals(actionType)) {
			context.startService(new Intent(context, DriveService.class).setAction("com.melsanex.fitbitdrive.CANCEL_DRIVE"));
		} else if (TaskerConstants.ACTIONS[3].equals(actionType)) {
			context.startService(new Intent(context, DriveService.class).setAction("com.melsanex.fitbitdrive.TOGGLE_DRIVE"));
		} else {
			Toast.makeText(context, context.getString(R.string.tasker_configure_error), Toast.LENGTH_LONG).show();
		}
	}

}
