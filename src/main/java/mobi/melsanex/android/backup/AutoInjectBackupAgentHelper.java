/*
 * Backup agent that registers every BackupNameMap from the app's Dagger set as a named helper,
 * then records a Google Analytics event after each backup or restore completes.
 */
package mobi.melsanex.android.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Set;

import javax.inject.Inject;

import mobi.melsanex.android.analytics.Metrics;
import mobi.melsanex.android.inject.DaggerApplication;
import mobi.melsanex.android.log.LBLog;

/**
 * This is a backuphelper that inserts all backup helpers registered on the apps dependency injection graph.
 * <p />
 * The helpers are field injected.
 */
public class AutoInjectBackupAgentHelper extends BackupAgentHelper {
    public static final String BACKUP_AND_RESTORE = "BackupAndRestore";

    @Inject
    Set<BackupNameMap> backupHelpers;

    private Metrics metrics;

    public AutoInjectBackupAgentHelper(){

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Injection must run before the loop below, since backupHelpers is only filled by the
        // component; without it the field stays null.
        DaggerApplication.getInstance().getCommonComponent().inject(this);

        LBLog.i("Creating backup agent with " + backupHelpers.size() + " helpers.");

        for(BackupNameMap helper: backupHelpers){
            LBLog.d("Adding " + helper.getClass().getSimpleName());
            // Each helper is registered under its own name, which keys its data in the backup set.
            addHelper(helper.getName(), helper.getHelper());
        }

        metrics = Metrics.getMetrics(this);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        // The event is sent only after super returns; an IOException from the helpers skips it.
        metrics.event(BACKUP_AND_RESTORE, "Backup", "Success");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        metrics.event(BACKUP_AND_RESTORE, "Restore", "Success");
    }
}
