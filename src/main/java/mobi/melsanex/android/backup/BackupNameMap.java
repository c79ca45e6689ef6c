package mobi.melsanex.android.backup;

import android.app.backup.BackupHelper;

/**
 * A backup helper and the key it is registered under. Two maps with the same name are equal, so a
 * set keeps one helper per key.
 */
public class BackupNameMap {
    private final String name;
    private final BackupHelper helper;

    public BackupNameMap(String name, BackupHelper helper) {
        this.name = name;
        this.helper = helper;
    }

    public String getName() {
        return name;
    }

    public BackupHelper getHelper() {
        return helper;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupNameMap && name.equals(((BackupNameMap) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
