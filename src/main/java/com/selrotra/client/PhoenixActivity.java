package com.selrotra.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.util.List;

/**
 * Uygulama icinden yeniden baslatma icin yardimci etkinlik.
 *
 * Akis:
 *   1) Eski surecin pid'i EXTRA_MAIN_PID ile gelir.
 *   2) Bu etkinlik eski surecin yasayip yasamadigini periyodik olarak yoklar.
 *   3) Eski surec bittiginde (veya sure dolunca bir kez sonlandirildiktan
 *      sonra) ana giris etkinligi acilir, bu etkinlik biter ve surec
 *      kendini sonlandirir.
 */
public class PhoenixActivity extends Activity {

    private static final String TAG = "m2phoenix";

    static final String EXTRA_MAIN_PID = "com.selrotra.client.PHOENIX_MAIN_PID";

    private static final long POLL_MS = 100L;
    /** Eski surec bu sure icinde cikmazsa sonlandirilir. */
    private static final long CLEAN_EXIT_WAIT_MS = 4000L;
    /** Sonlandirmadan sonra en fazla bu kadar daha beklenir. */
    private static final long KILL_WAIT_MS = 2000L;

    /**
     * Polling runs on the main thread, the same thread as the lifecycle callbacks, so the flags
     * need no synchronization.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mMainPid = -1;
    private long mStartMs;
    private boolean mKilled;
    private boolean mLaunched;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (mLaunched) return;
            // uptimeMillis ignores wall-clock changes but stops during deep sleep.
            long waited = SystemClock.uptimeMillis() - mStartMs;
            if (!isMainAlive()) {
                Log.i(TAG, "eski surec bitti (" + waited + " ms) - oyun aciliyor");
                launchGame();
                return;
            }
            // Timeline: still alive at 4000 ms means it is killed once. Still seen at 6000 ms
            // means the game opens anyway. At 100 ms per poll that is about 60 polls at most.
            if (!mKilled && waited >= CLEAN_EXIT_WAIT_MS) {
                Log.w(TAG, "eski surec " + CLEAN_EXIT_WAIT_MS
                        + " ms icinde bitmedi - sonlandiriliyor");
                // killProcess only reaches processes running under this app's uid.
                android.os.Process.killProcess(mMainPid);
                mKilled = true;
            } else if (mKilled && waited >= CLEAN_EXIT_WAIT_MS + KILL_WAIT_MS) {
                Log.w(TAG, "eski surec hala listede - yine de aciliyor");
                launchGame();
                return;
            }
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = new View(this);
        v.setBackgroundColor(Color.BLACK);
        setContentView(v);
        hideBars(v);

        Intent in = getIntent();
        // A missing extra gives -1. isMainAlive treats that as already gone, so the game opens on
        // the first poll.
        mMainPid = (in != null) ? in.getIntExtra(EXTRA_MAIN_PID, -1) : -1;
        mStartMs = SystemClock.uptimeMillis();
        Log.i(TAG, "yeniden baslatma: eski surec " + mMainPid + " bekleniyor");
        mHandler.post(mPoll);
    }

    @Override
    public void onBackPressed() {
        // Geri tusu bekleme penceresini bozmasin.
    }

    @Override
    protected void onDestroy() {
        // Stops polling if this activity is destroyed before launching.
        mHandler.removeCallbacks(mPoll);
        super.onDestroy();
    }

    private void launchGame() {
        if (mLaunched) return;
        // Set before anything else so an already queued poll returns at once.
        mLaunched = true;
        mHandler.removeCallbacks(mPoll);
        try {
            Intent i = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            if (i == null) {
                // Baslatici niyet yoksa DownloadActivity acilir.
                i = new Intent(this, DownloadActivity.class);
            }
            // CLEAR_TASK with NEW_TASK replaces this task, so the black helper screen is not left
            // beneath the game.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "baslatici intent acilamadi: " + e);
        }
        finish();
        overridePendingTransition(0, 0);
        // This process ends right after handing the launch to the system.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Eski surec canli mi? Once calisan surec listesine bakilir; orada
     * bulunamazsa /proc uzerinden kontrol edilir.
     */
    private boolean isMainAlive() {
        int pid = mMainPid;
        // Its own pid counts as gone, so the activity never waits on itself.
        if (pid <= 0 || pid == android.os.Process.myPid()) return false;

        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs =
                    (am != null) ? am.getRunningAppProcesses() : null;
            if (procs != null) {
                for (ActivityManager.RunningAppProcessInfo p : procs) {
                    // On current Android this list only holds the caller's own processes, so a
                    // miss still falls back to /proc.
                    if (p.pid == pid) return true;
                }
            }
        } catch (Exception ignored) {
        }

        // Listede bulunamadi: /proc girdisine bakilir.
        return isProcRunning(pid);
    }

    /**
     * /proc/<pid>/cmdline bizim paketimiz mi + /proc/<pid>/stat durumu
     * zombi ('Z') ya da olu ('X'/'x') degil mi?
     */
    private boolean isProcRunning(int pid) {
        String cmd = readProcFile("/proc/" + pid + "/cmdline");
        if (cmd == null) return false;
        // cmdline arguments are NUL-separated, and the first one is the process name. For example,
        // "com.x\0" becomes "com.x". A ":sub" process name will not match.
        int nul = cmd.indexOf('\0');
        if (nul >= 0) {
            cmd = cmd.substring(0, nul);
        }
        if (!cmd.equals(getPackageName())) return false;

        // /proc/<pid>/stat: "pid (isim) S ..." — isim parantez icerebilecegi
        // icin durum alani son ')' karakterinden sonra aranir.
        String stat = readProcFile("/proc/" + pid + "/stat");
        if (stat == null) return false;
        int after = stat.lastIndexOf(')');
        // after + 2 skips ") " to reach the state character. For "123 (app) S", ')' is at 8 and
        // 'S' is at 10.
        if (after < 0 || after + 2 >= stat.length()) {
            // Durum alani okunamadi: canli sayilir.
            return true;
        }
        char st = stat.charAt(after + 2);
        return st != 'Z' && st != 'X' && st != 'x';
    }

    /** /proc dosyasini sinirli okur; herhangi bir hata -> null. */
    private static String readProcFile(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // A single read of at most 512 bytes covers the process name and the start of stat. An
            // empty file yields "".
            byte[] buf = new byte[512];
            int n = in.read(buf);
            // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
            return (n > 0) ? new String(buf, 0, n, "ISO-8859-1") : "";
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ---- Tam ekran ----

    private static void hideBars(View v) {
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        v.setSystemUiVisibility(flags);
    }
}
