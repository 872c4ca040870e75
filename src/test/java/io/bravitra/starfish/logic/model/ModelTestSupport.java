package io.bravitra.starfish.logic.model;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Shared setup of the model tests: a signed-in owner with an open user database and a current
 * org. The pools are process-wide singletons, so every test uses its own owner and org ids.
 */
final class ModelTestSupport {

    private ModelTestSupport() {
    }

    static Owner signIn(long ownerId, long orgId) {
        StarfishSDKApplication.setContext(RuntimeEnvironment.getApplication());
        Owner owner = new Owner(ownerId);
        DataStore.setCurrentOwner(owner);
        DatabaseManager.initSQLDbWithUserId(ownerId);
        OrgPool.getInstance().reset();
        OrgPool.getInstance().setCurrentOrgID(orgId);
        return owner;
    }

    /** Waits until the jobs submitted to the message thread so far have run. */
    static void drainMessageThread() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        MsgProcessThreadPool.submit(new Job() {
            @Override
            protected void run() {
                latch.countDown();
            }
        });
        assertTrue("message thread did not drain", latch.await(10, TimeUnit.SECONDS));
    }

    /** Polls until the condition holds; the pools write their batches about a second later. */
    static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
