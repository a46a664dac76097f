/*
 * Keeps the app process running in the background as a foreground service that also holds a
 * partial CPU wake lock. Callers use the static start and stop helpers. onCreate creates a silent
 * low-importance channel, then onStartCommand posts an ongoing notification through
 * startForeground and takes the wake lock. An ACTION_STOP intent or stop() ends the service, and
 * onDestroy releases the lock and removes the notification. The wake lock field is the only state
 * that start and teardown share.
 */
package com.selrotra.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * ON PLAN (foreground) servis: oyun arka plana alindiginda sureci canli tutar,
 * boylece oyun sunucusuna baglanti kesilmez.
 *
 * Ayrica PARTIAL_WAKE_LOCK tutar (yalnizca CPU uyanik kalir).
 *
 * Bildirim kanali IMPORTANCE_LOW (ses/titresim yok).
 */
public class KeepAliveService extends Service {

    private static final String TAG = "selrotra";

    /** Servisi baslatan niyet eylemi. */
    public static final String ACTION_START = "com.averos2.mobile.KEEPALIVE_START";
    /** Servisi durdurmak icin niyet eylemi. */
    public static final String ACTION_STOP = "com.averos2.mobile.KEEPALIVE_STOP";

    private static final String CHANNEL_ID = "averos2_keepalive";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Null whenever no lock is held; acquireWakeLock sets it and releaseWakeLock clears it.
     */
    private PowerManager.WakeLock mWakeLock;

    /** Servisi baslatir. Basarisizlik yalnizca loglanir. */
    public static void start(Context ctx) {
        try {
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does on every start. Exceptions, such as background-start
            // restrictions, are only logged, so callers never see a failure.
            ctx.startForegroundService(new Intent(ctx, KeepAliveService.class)
                    .setAction(ACTION_START));
        } catch (Exception e) {
            Log.w(TAG, "KeepAliveService baslatilamadi: " + e);
        }
    }

    /** Servisi durdurur. */
    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, KeepAliveService.class));
        } catch (Exception e) {
            Log.w(TAG, "KeepAliveService durdurulamadi: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a start request; only an explicit ACTION_STOP stops the
        // service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification n = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+: tur acikca verilmeli.
                startForeground(NOTIFICATION_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            // Oyunu engelleme: hata yalnizca loglanir.
            Log.w(TAG, "startForeground basarisiz: " + e);
        }
        // Runs on every start command, but acquireWakeLock returns early when a lock already
        // exists, so repeated starts still hold a single lock.
        acquireWakeLock();
        Log.i(TAG, "KeepAliveService: on plan servisi aktif (oyun arka planda bagli kalir)");
        // START_NOT_STICKY: surec sistem tarafindan oldurulurse servis yeniden baslatilmaz.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        try {
            // STOP_FOREGROUND_REMOVE drops the notification as foreground mode ends. Any exception
            // is swallowed so that super.onDestroy still runs.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
        Log.i(TAG, "KeepAliveService: durdu");
        super.onDestroy();
    }

    private void createChannel() {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager, the method returns without creating a channel.
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Oyun bağlantısı",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Oyun arka plandayken sunucu bağlantısını korur");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        // Calling this again with an existing channel ID does not reset settings the user changed,
        // so creating it in each onCreate is harmless.
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        // Bildirime dokunmak oyunu one getirir.
        Intent open = new Intent(this, Sancak2Activity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. UPDATE_CURRENT
        // refreshes an existing PendingIntent with request code 0 rather than creating another.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        b.setContentTitle(getString(R.string.app_name))
         .setContentText("Oyun arka planda bağlı kalıyor")
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(pi)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        b.setCategory(Notification.CATEGORY_SERVICE);
        return b.build();
    }

    private void acquireWakeLock() {
        if (mWakeLock != null) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // PARTIAL_WAKE_LOCK: yalnizca CPU uyanik kalir (ekran kapanabilir).
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selrotra:keepalive");
        // Not reference counted, so a single release frees the lock no matter how many acquire
        // calls came before.
        mWakeLock.setReferenceCounted(false);
        // Suresiz alinir; yalnizca servisin onDestroy'unda birakilir.
        mWakeLock.acquire(); // kasitli: servis yasayisi boyunca
    }

    private void releaseWakeLock() {
        if (mWakeLock == null) return;
        try {
            // The isHeld check and the catch keep a release failure from interrupting onDestroy.
            if (mWakeLock.isHeld()) mWakeLock.release();
        } catch (Exception ignored) {
        }
        // Clearing the field lets the next start create and acquire a fresh lock.
        mWakeLock = null;
    }
}
