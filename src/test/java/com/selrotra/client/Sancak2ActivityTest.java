/*
 * Checks that Sancak2Activity starts KeepAliveService with ACTION_START and that the service goes
 * foreground with an ongoing notification that reopens the game. The service must also hold a
 * partial wake lock, survive a recreate and stop when the game finishes. A separate test checks
 * that ACTION_STOP stops the service without a notification or a lock.
 */
package com.selrotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Sancak2ActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void oyunAcikkenServisOnPlandaCalisir() {
        ActivityController<Sancak2Activity> oyun = Robolectric.buildActivity(Sancak2Activity.class).setup();
        // Robolectric only records the start request, so the test builds the service itself from
        // that intent.
        Intent baslat = shadowOf(mApp).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), baslat.getComponent().getClassName());
        assertEquals(KeepAliveService.ACTION_START, baslat.getAction());

        ServiceController<KeepAliveService> servis =
                Robolectric.buildService(KeepAliveService.class, baslat).create().startCommand(0, 1);
        ShadowService ss = shadowOf(servis.get());
        Notification n = ss.getLastForegroundNotification();
        assertEquals(mApp.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("averos2_keepalive", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The saved intent behind contentIntent shows where a tap on the notification leads.
        Intent dokunma = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Sancak2Activity.class.getName(), dokunma.getComponent().getClassName());
        PowerManager.WakeLock kilit = ShadowPowerManager.getLatestWakeLock();
        assertTrue(kilit.isHeld());
        // WakeLock exposes no getter for its flags, so they are read by reflection.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(kilit, "mFlags"));

        // Yapilandirma degisikligi servisi durdurmaz, oyundan cikis durdurur.
        oyun.recreate();
        assertNull(shadowOf(mApp).getNextStoppedService());
        // finish() must come before destroy so that onDestroy sees isFinishing() true.
        oyun.get().finish();
        oyun.pause().stop().destroy();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        servis.destroy();
        // Destroying the service must release the lock and leave the foreground state.
        assertFalse(kilit.isHeld());
        assertTrue(ss.isForegroundStopped());
    }

    @Test
    public void durdurmaNiyetiBildirimVeKilitOlmadanDurdurur() {
        Intent dur = new Intent(mApp, KeepAliveService.class).setAction(KeepAliveService.ACTION_STOP);
        ServiceController<KeepAliveService> servis =
                Robolectric.buildService(KeepAliveService.class, dur).create().startCommand(0, 1);
        assertTrue(shadowOf(servis.get()).isStoppedBySelf());
        assertNull(shadowOf(servis.get()).getLastForegroundNotification());
        // No wake lock was ever created, so the latest one is null.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
