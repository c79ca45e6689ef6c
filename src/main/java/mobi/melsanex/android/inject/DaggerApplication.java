/*
 * Holds the application's single dependency component and makes callers wait until onCreate has
 * built it. Static and instance accessors both block on a one-shot latch that onCreate releases.
 */
package mobi.melsanex.android.inject;

import android.app.Application;

import java.util.concurrent.CountDownLatch;

import mobi.melsanex.android.backup.AutoInjectBackupAgentModule;
import mobi.melsanex.android.log.LBLog;

public abstract class DaggerApplication extends Application {
	private static DaggerApplication INSTANCE;

    /**
     * The latch has a count of one and is released once, in onCreate; every later await returns at
     * once.
     */
    private static CountDownLatch onCreateCompleteLatch=new CountDownLatch(1);

    private CommonComponent commonComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        commonComponent= constructComponent(new AndroidModule(this), new AutoInjectBackupAgentModule(this));

        // INSTANCE and the component are assigned before countDown, so code released from
        // awaitCreation sees both.
        INSTANCE = this;
        onCreateCompleteLatch.countDown();
    }

    protected abstract CommonComponent constructComponent(AndroidModule androidModule, AutoInjectBackupAgentModule autoInjectBackupAgentModule);

    public CommonComponent getCommonComponent(){
        awaitCreation();
        return commonComponent;
    }

    public static DaggerApplication getInstance(){
        awaitCreation();
        return INSTANCE;
    }

    /**
     * If the waiting thread is interrupted, the error is logged and the method returns, and
     * callers may then get null.
     */
    private static void awaitCreation(){
        try {
            onCreateCompleteLatch.await();
        } catch (InterruptedException e) {
            LBLog.e("Failed to await component creation!", e);
        }
    }

}
