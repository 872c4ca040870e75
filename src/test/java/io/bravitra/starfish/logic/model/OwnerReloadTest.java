package io.bravitra.starfish.logic.model;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.Owner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * The owner is stored the way LoginManager stores it after a sign-in, and a later start rebuilds
 * it from the stored id and the user database.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnerReloadTest {

    @Test
    public void ownerSurvivesReloadFromDatabase() throws Exception {
        StarfishSDKApplication.setContext(RuntimeEnvironment.getApplication());
        Owner.clear();
        PrefConfig.setLong("last_owern_id", -1L);

        // sign-in answer, then the steps LoginManager takes once the user service answered
        Owner.getInstance().updateFromStr("{\"id\":103,\"name\":\"Bo Chen\",\"phone\":\"555-0103\","
                + "\"remember_token\":\"tok-103\"}");
        Owner.getInstance().setSessionKey("session-103");
        DatabaseManager.initSQLDbWithUserId(Owner.getInstance().getId());
        Owner.getInstance().saveToDB();
        PrefConfig.setLong("last_owern_id", Owner.getInstance().getId());
        Owner before = Owner.getInstance();

        // next start: nothing in memory, only preferences and the database
        Owner.clear();
        DatabaseManager.reset();

        Owner after = Owner.getInstance();
        assertNotSame(before, after);
        assertEquals(103, after.getId());
        assertEquals("Bo Chen", after.getName());
        assertEquals("555-0103", after.getPhone());
        assertEquals("tok-103", after.getToken());
        assertEquals("session-103", after.getSessionKey());
    }

    /** Signing out with the token cleared leaves an empty owner on the next start. */
    @Test
    public void clearedPreferenceGivesEmptyOwner() {
        StarfishSDKApplication.setContext(RuntimeEnvironment.getApplication());
        PrefConfig.setLong("last_owern_id", 104L);
        StarfishSDKApplication.getInstance().clearLocalData(true);

        Owner owner = Owner.getInstance();
        assertEquals(-1, owner.getId());
        assertEquals("", owner.getToken());
    }
}
