/*
 * Static access points shared across the app: the default SharedPreferences and one lazily created
 * FitBitClient.
 */
package mobi.melsanex.android.fitbitdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Singletons {

  public static SharedPreferences getSharedPreferences(Context context){
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
  private static volatile FitBitClient fitBitClient;
  /**
   * Synchronized so threads asking at the same moment still get only one client.
   */
  public static synchronized FitBitClient getFitBitClient (Context context){

    if(fitBitClient == null){
      // Built from the application context, so the shared client does not keep alive whichever
      // activity or service first asked for it.
      fitBitClient = new FitBitClient(context.getApplicationContext());
    }
    return fitBitClient;
  }


  private Singletons() {
  }
}
