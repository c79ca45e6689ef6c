/*
 * Dagger members injector for AutoInjectBackupAgentHelper: it runs the BackupAgentHelper injector
 * first, then sets the backupHelpers field from its provider.
 */
package mobi.melsanex.android.backup;

import android.app.backup.BackupAgentHelper;

import dagger.MembersInjector;

import java.util.Set;

import javax.inject.Provider;

public final class AutoInjectBackupAgentHelper_MembersInjector
        implements MembersInjector<AutoInjectBackupAgentHelper> {
    private final MembersInjector<BackupAgentHelper> supertypeInjector;
    private final Provider<Set<BackupNameMap>> backupHelpersProvider;

    public AutoInjectBackupAgentHelper_MembersInjector(
            MembersInjector<BackupAgentHelper> supertypeInjector,
            Provider<Set<BackupNameMap>> backupHelpersProvider) {
        // These checks only run when Java assertions are enabled; otherwise null arguments are
        // stored as given.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert backupHelpersProvider != null;
        this.backupHelpersProvider = backupHelpersProvider;
    }

    @Override
    public void injectMembers(AutoInjectBackupAgentHelper instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Supertype members are injected first, then the subclass field.
        supertypeInjector.injectMembers(instance);
        // The provider is asked at each injection, so each agent instance gets whatever set the
        // provider returns at that moment.
        instance.backupHelpers = backupHelpersProvider.get();
    }

    /**
     * Static factory taking the same two arguments as the constructor.
     */
    public static MembersInjector<AutoInjectBackupAgentHelper> create(
            MembersInjector<BackupAgentHelper> supertypeInjector,
            Provider<Set<BackupNameMap>> backupHelpersProvider) {
        return new AutoInjectBackupAgentHelper_MembersInjector(
                supertypeInjector, backupHelpersProvider);
    }
}
