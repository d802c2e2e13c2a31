package mitavo.analytics.monitor;

import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        long a = Clock.getNow().getMillis();
        Thread.sleep(50);
        long b = Clock.getNow().getMillis();
        SystemClock.sleep(50);
        long c = Clock.getNow().getMillis();
        System.out.println("PROBE " + a + " " + (b - a) + " " + (c - b));
    }
}
