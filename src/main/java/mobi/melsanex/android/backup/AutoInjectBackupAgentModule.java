package mobi.melsanex.android.backup;

import android.content.Context;

import dagger.Provides;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Module that allows for dependency injection of backup name maps
 */
@dagger.Module
public class AutoInjectBackupAgentModule {

    /**
     * A HashSet stores maps that are equal to each other only once.
     */
    private final Set<BackupNameMap> backupNameMaps = new HashSet<>();

    /**
     * Make sure default shared preferences are backed up.
     */
    public AutoInjectBackupAgentModule(Context context){
        // Default shared preferences are always registered, under the "defaultprefs" key.
        backupNameMaps.add(new BackupNameMap("defaultprefs", new DefaultPreferencesBackupHelper(context)));
    }

    /**
     * Support for adding additional backup name maps
     * @param backupNameMaps BackupNameMap
     */
    public void addBackupNameMaps(BackupNameMap... backupNameMaps){
        for(BackupNameMap backupNameMap: backupNameMaps){
            this.backupNameMaps.add(backupNameMap);
        }
    }

    @Provides
    public Set<BackupNameMap> provideDefaultSharedPrefBackupHelper() {
        // This is a read-only view, so maps added later still show through it. An agent only
        // registers the maps present during its onCreate.
        return Collections.unmodifiableSet(backupNameMaps);
    }


}
