/*
 * Supplies the module's set of backup name maps whenever the dependency graph asks for it. Each
 * get calls the module again and rejects a null result.
 */
package mobi.melsanex.android.backup;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

public final class AutoInjectBackupAgentModule_ProvideDefaultSharedPrefBackupHelperFactory
        implements Factory<Set<BackupNameMap>> {
    private final AutoInjectBackupAgentModule module;

    public AutoInjectBackupAgentModule_ProvideDefaultSharedPrefBackupHelperFactory(
            AutoInjectBackupAgentModule module) {
        // This null check runs only when the JVM has assertions enabled.
        assert module != null;
        this.module = module;
    }

    @Override
    public Set<BackupNameMap> get() {
        // Any caching is left to the module. A null set throws NullPointerException with this
        // message.
        return Preconditions.checkNotNull(
                module.provideDefaultSharedPrefBackupHelper(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static equivalent of the constructor.
     */
    public static Factory<Set<BackupNameMap>> create(AutoInjectBackupAgentModule module) {
        return new AutoInjectBackupAgentModule_ProvideDefaultSharedPrefBackupHelperFactory(module);
    }
}
