/*
 * Checks that the backup agent gets its helpers through the component the application builds, and
 * that the component builder requires the backup module. DriveLogApplication adds a database
 * helper to the module before building. The agent ends up registering that helper beside the
 * default preferences helper.
 */
package mobi.melsanex.android.backup;

import android.app.backup.BackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import mobi.melsanex.android.inject.AndroidModule;
import mobi.melsanex.android.inject.CommonComponent;
import mobi.melsanex.android.inject.DaggerApplication;
import mobi.melsanex.android.inject.DaggerCommonComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackupTest.DriveLogApplication.class)
public class BackupTest {

    /** The README's example: an app that backs up its database beside its default preferences. */
    public static class DriveLogApplication extends DaggerApplication {
        @Override
        protected CommonComponent constructComponent(AndroidModule androidModule, AutoInjectBackupAgentModule backupModule) {
            // Must be added before build so the component's set holds it. The name "database"
            // becomes the agent's key for it.
            backupModule.addBackupNameMaps(new BackupNameMap("database", new DatabaseBackupHelper(this, "drives.db")));
            return DaggerCommonComponent.builder()
                    .androidModule(androidModule)
                    .autoInjectBackupAgentModule(backupModule)
                    .build();
        }
    }

    @Test
    public void agentRegistersEachInjectedHelperUnderItsName() {
        AutoInjectBackupAgentModule module = new AutoInjectBackupAgentModule(RuntimeEnvironment.getApplication());
        BackupNameMap drives = new BackupNameMap("drives", new DatabaseBackupHelper(RuntimeEnvironment.getApplication(), "a.db"));
        // Both maps are named drives, and BackupNameMap equality looks only at the name, so just
        // one of them counts toward the size of 2.
        module.addBackupNameMaps(drives, new BackupNameMap("drives", new DatabaseBackupHelper(RuntimeEnvironment.getApplication(), "b.db")));
        assertEquals(2, module.provideDefaultSharedPrefBackupHelper().size());

        AutoInjectBackupAgentHelper agent = Robolectric.buildBackupAgent(AutoInjectBackupAgentHelper.class).create().get();
        // Read by reflection from the dispatcher's private mHelpers map, keyed by registration
        // name.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        // The agent uses the application's component, so it holds DriveLogApplication's helpers,
        // not the maps added to the module above.
        assertEquals(new HashSet<>(Arrays.asList("defaultprefs", "database")), helpers.keySet());
        assertTrue(helpers.get("defaultprefs") instanceof DefaultPreferencesBackupHelper);
        assertTrue(helpers.get("database") instanceof DatabaseBackupHelper);
    }

    @Test
    public void builderRefusesAMissingModule() {
        try {
            // Building without autoInjectBackupAgentModule throws IllegalStateException naming
            // that module.
            DaggerCommonComponent.builder().androidModule(new AndroidModule(DaggerApplication.getInstance())).build();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("autoInjectBackupAgentModule must be set", expected.getMessage());
        }
    }
}
