package standin.host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the screen tests share: the stand-in server for the class, its state fresh for each test, and
 * the test's screens ending with it (see {@link Host#endActivities}).
 */
public abstract class StandInTestBase {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void freshState() throws Exception {
        StandIn.reset();
    }

    @After
    public void endScreens() {
        Host.endActivities();
    }
}
