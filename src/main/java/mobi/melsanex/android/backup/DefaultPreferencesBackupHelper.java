package mobi.melsanex.android.backup;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up the app's default shared preferences file.
 */
public class DefaultPreferencesBackupHelper extends SharedPreferencesBackupHelper {
    public DefaultPreferencesBackupHelper(Context context) {
        // PreferenceManager names the default file "<package>_preferences".
        super(context, context.getPackageName() + "_preferences");
    }
}
