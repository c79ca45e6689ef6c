package mobi.melsanex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Simple api for identifying the current device.
 * <p />
 * Call DeviceIdentifier.get(context) for a string that will relatively consistently uniquely identify the device.
 */
public class DeviceIdentifier {
    private static String serial = null;

    @SuppressLint("NewApi")
    public static String get(Context context) {
        // The value is computed once and cached in a static field, so later calls ignore their
        // context argument.
        if (serial == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                // From API 17 the per-user serial number is appended, e.g. "ABC123-0".
                serial = Build.SERIAL + "-" + um.getSerialNumberForUser(android.os.Process.myUserHandle());

            } else {
                serial = Build.SERIAL;
            }
        }
        return serial;
    }
}
