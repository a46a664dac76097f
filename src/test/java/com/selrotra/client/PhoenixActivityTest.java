/*
 * Robolectric tests of PhoenixActivity given the pid of an earlier process. When that process is
 * already gone, DownloadActivity must open at once with NEW_TASK and CLEAR_TASK set. When a live
 * process with the app's package name as its command is found, nothing opens for the first 4 s and
 * the launcher opens by 6.1 s.
 */
package com.selrotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoenixActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Process mEski;

    /** PhoenixActivity surecini Runtime.exit(0) ile bitirir; test sureci kalmali. */
    @Before
    public void cikisiEngelle() {
        // The empty checkPermission allows everything else; only exit is turned into an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void tearDown() {
        // Removed so later tests and the JVM can exit normally.
        System.setSecurityManager(null);
        if (mEski != null) mEski.destroy();
    }

    private void baslat(int pid) {
        Robolectric.buildActivity(PhoenixActivity.class,
                new Intent(mApp, PhoenixActivity.class).putExtra(PhoenixActivity.EXTRA_MAIN_PID, pid)).create();
    }

    /** Ana looper'i ilerletir; yeniden baslatma sonunda cagrilan exit burada durur. */
    private Intent ilerle(long ms) {
        try {
            // idleFor advances Robolectric's clock by ms. An exit exception is expected here, and
            // any other status fails the assertion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } catch (SecurityException cikis) {
            assertEquals("exit 0", cikis.getMessage());
        }
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void baslaticiMi(Intent i) {
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        // Only these two flags are masked, so other flags on the intent are allowed.
        int bayrak = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(bayrak, i.getFlags() & bayrak);
    }

    @Test
    public void eskiSurecYoksaBaslaticiyiAcar() throws Exception {
        Process biten = new ProcessBuilder("true").start();
        // Waiting for "true" to exit guarantees the pid belongs to no live process.
        biten.waitFor();
        baslat((int) biten.pid());
        baslaticiMi(ilerle(0));
    }

    @Test
    public void eskiSurecCanliysaAltiSaniyeyeKadarBekler() throws Exception {
        // exec -a sets argv[0] to the package name, so /proc/<pid>/cmdline starts like an app
        // process.
        mEski = new ProcessBuilder("bash", "-c", "exec -a " + mApp.getPackageName() + " sleep 60").start();
        String cmdline = "/proc/" + mEski.pid() + "/cmdline";
        // Polls until exec has taken effect; before that, cmdline still shows bash.
        while (!new String(Files.readAllBytes(Paths.get(cmdline))).startsWith(mApp.getPackageName() + "\0")) {
            Thread.sleep(10);
        }
        baslat((int) mEski.pid());
        assertNull(ilerle(4000));
        // 4000 plus 2100 ms is 6.1 s in total, so the wait limit must lie between 4 and 6.1
        // seconds.
        baslaticiMi(ilerle(2100));
    }
}
