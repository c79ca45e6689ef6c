package mobi.melsanex.android.backup;

import android.app.backup.FileBackupHelper;
import android.content.Context;

/**
 * This is a simple backup helper for Android's Sqlite3 Database files.
 */
public class DatabaseBackupHelper extends FileBackupHelper {
    public DatabaseBackupHelper(Context context, String databaseName) {
        // FileBackupHelper paths are relative to the app's files directory, so
        // "../databases/app.db" reaches the sibling databases directory.
        super(context, "../databases/" + databaseName);
    }
}
