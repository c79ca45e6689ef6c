/*
 * Component implementation that wires AutoInjectBackupAgentHelper injection to the backup-name set
 * provider from AutoInjectBackupAgentModule. The Builder collects both modules and checks them.
 * build passes the builder to the private constructor, which creates the provider and members
 * injector once. Each inject call then reuses them.
 */
package mobi.melsanex.android.inject;

import android.app.backup.BackupAgentHelper;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import java.util.Set;

import javax.inject.Provider;

import mobi.melsanex.android.backup.AutoInjectBackupAgentHelper;
import mobi.melsanex.android.backup.AutoInjectBackupAgentHelper_MembersInjector;
import mobi.melsanex.android.backup.AutoInjectBackupAgentModule;
import mobi.melsanex.android.backup.AutoInjectBackupAgentModule_ProvideDefaultSharedPrefBackupHelperFactory;
import mobi.melsanex.android.backup.BackupNameMap;

public final class DaggerCommonComponent implements CommonComponent {
  /**
   * Supplies the Set of BackupNameMap taken from the backup module's factory method.
   */
  private Provider<Set<BackupNameMap>> provideDefaultSharedPrefBackupHelperProvider;

  private MembersInjector<AutoInjectBackupAgentHelper> autoInjectBackupAgentHelperMembersInjector;

  private DaggerCommonComponent(Builder builder) {
    // This assert is checked only when Java assertions are enabled.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    this.provideDefaultSharedPrefBackupHelperProvider = AutoInjectBackupAgentModule_ProvideDefaultSharedPrefBackupHelperFactory.create(builder.autoInjectBackupAgentModule);

    // No members are injected for the BackupAgentHelper superclass; only the helper's own fields
    // receive the provider's set.
    this.autoInjectBackupAgentHelperMembersInjector =
        AutoInjectBackupAgentHelper_MembersInjector.create(
            MembersInjectors.<BackupAgentHelper>noOp(),
            provideDefaultSharedPrefBackupHelperProvider);

  }

  @Override
  public void inject(AutoInjectBackupAgentHelper autoInjectBackupAgentHelper) {
    autoInjectBackupAgentHelperMembersInjector.injectMembers(autoInjectBackupAgentHelper);
  }

  public static final class Builder {
    private AndroidModule androidModule;

    private AutoInjectBackupAgentModule autoInjectBackupAgentModule;

    private Builder() {
    }

    /**
     * Both modules must be set before build, or it throws IllegalStateException naming the missing
     * one.
     */
    public CommonComponent build() {
      if (androidModule == null) {
        throw new IllegalStateException("androidModule must be set");
      }
      if (autoInjectBackupAgentModule == null) {
        throw new IllegalStateException("autoInjectBackupAgentModule must be set");
      }
      return new DaggerCommonComponent(this);
    }

    /**
     * A null module is rejected at once with NullPointerException instead of failing later in
     * build.
     */
    public Builder androidModule(AndroidModule androidModule) {
      if (androidModule == null) {
        throw new NullPointerException("androidModule");
      }
      this.androidModule = androidModule;
      return this;
    }

    public Builder autoInjectBackupAgentModule(AutoInjectBackupAgentModule autoInjectBackupAgentModule) {
      if (autoInjectBackupAgentModule == null) {
        throw new NullPointerException("autoInjectBackupAgentModule");
      }
      this.autoInjectBackupAgentModule = autoInjectBackupAgentModule;
      return this;
    }
  }
}
