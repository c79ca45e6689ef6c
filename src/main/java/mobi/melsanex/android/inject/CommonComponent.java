/*
 * Dagger component that builds its graph from AndroidModule and AutoInjectBackupAgentModule, and
 * fills backup agent helpers.
 */
package mobi.melsanex.android.inject;

import dagger.Component;

import javax.inject.Singleton;

import mobi.melsanex.android.backup.AutoInjectBackupAgentHelper;
import mobi.melsanex.android.backup.AutoInjectBackupAgentModule;

/**
 * Common Injectors
 */
@Singleton
@Component(
        modules = {
                AndroidModule.class,
                AutoInjectBackupAgentModule.class
        }
)

public interface CommonComponent {
    // Fills the injected members of a backup agent helper from the component's providers.
    void inject(AutoInjectBackupAgentHelper helper);
}
