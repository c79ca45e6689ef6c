/*
 * Starts PostActivityService to send queued activities whenever a connectivity broadcast doesn't
 * report lost connectivity and the client is authorized; a missing extra counts as connected.
 */
package mobi.melsanex.android.fitbitdrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectivityMonitorReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
			&& Singletons.getFitBitClient(context).isAuthorized()){
			context.startService(new Intent(context, PostActivityService.class));
		}
	}
}
