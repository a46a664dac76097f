/*
 * Shows a logo, a horizontal progress bar and a status line, then does all network work on one
 * worker thread. The worker fetches the manifest through IndirmeKaynak, queues each entry whose
 * copy under getFilesDir() has a different length or SHA-1, and hands that queue to topluIndir.
 * Progress is posted back to the UI thread, and onDestroy raises a volatile flag that the bulk
 * download polls through iptal(). On success the process is restarted through PhoenixActivity or
 * the game is opened; on failure the message stays on screen and the activity stays open.
 */
package com.selrotra.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Baslatici: oyunun dosyalarini yama sunucusundan gunceller, sonra oyunu acar.
 *
 * Sunucu duzeni (base = m2_base_url ya da yedegi m2_base_url_yedek):
 *   base + "manifest.json"  {"files":[{"path":"maps/a.dat","size":123,"sha1":"...","opt":false}]}
 *   base + "data/" + path   dosyanin kendisi
 * Boyutu ve SHA-1'i tutan yerel kopyalar (getFilesDir()/path) yeniden indirilmez.
 */
public class DownloadActivity extends Activity {

    private ProgressBar mBar;
    private TextView mDurum;
    /** Etkinlik yok edilince indirme iptal edilir. */
    private volatile boolean mBitti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout kok = new LinearLayout(this);
        kok.setOrientation(LinearLayout.VERTICAL);
        kok.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.download_logo);
        kok.addView(logo);
        // The horizontal style gives a determinate bar whose default maximum of 100 matches the
        // percent computed in ilerleme.
        mBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        kok.addView(mBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The status view must stay the third child of the layout, after the logo and the bar,
        // because DownloadActivityTest finds it by index 2.
        mDurum = new TextView(this);
        mDurum.setGravity(Gravity.CENTER);
        kok.addView(mDurum);
        setContentView(kok);

        // The list order is the order of attempts: the main URL first, then the backup, which the
        // tests reach when the main server fails.
        final IndirmeKaynak kaynak = new IndirmeKaynak(Arrays.asList(
                getString(R.string.m2_base_url), getString(R.string.m2_base_url_yedek)));
        // Downloads must not run on the main thread; the thread is not stopped when the activity
        // goes away, only asked to stop through mBitti.
        new Thread(new Runnable() {
            @Override
            public void run() {
                guncelle(kaynak);
            }
        }, "m2guncelle").start();
    }

    @Override
    protected void onDestroy() {
        // Set before super so the worker's next iptal() poll sees it; volatile makes the write
        // visible across threads.
        mBitti = true;
        super.onDestroy();
    }

    /** Arka planda calisir: manifest, eksik dosyalar, sonra yeniden baslatma ya da oyun. */
    private void guncelle(IndirmeKaynak kaynak) {
        // A one-slot array lets the anonymous validator store the parsed list, since it can only
        // capture effectively final locals.
        final JSONArray[] dosyalar = new JSONArray[1];
        final List<IndirmeKaynak.Is> isler = new ArrayList<IndirmeKaynak.Is>();
        long toplamBayt = 0;
        try {
            // Manifest olmayan bir cevap dogrulamadan gecmez, sira yedege gecer.
            kaynak.kucuk("manifest.json", true, new IndirmeKaynak.Dogrula() {
                @Override
                public void dogrula(byte[] icerik) throws Exception {
                    // getJSONArray throws when "files" is missing or not an array, so a body that
                    // is not JSON, or JSON of another shape, is rejected here.
                    dosyalar[0] = new JSONObject(new String(icerik, "UTF-8")).getJSONArray("files");
                }
            });
            for (int i = 0; i < dosyalar[0].length(); i++) {
                JSONObject d = dosyalar[0].getJSONObject(i);
                // A missing path, size or sha1 throws JSONException and aborts the whole update
                // with the list error below.
                String yol = d.getString("path");
                long boyut = d.getLong("size");
                String sha = d.getString("sha1");
                File hedef = new File(getFilesDir(), yol);
                // A missing file reports length 0, so it fails the size test before any hashing;
                // the SHA-1 is computed only when the lengths match. The hex is compared without
                // regard to case.
                if (hedef.length() == boyut && sha.equalsIgnoreCase(IndirmeKaynak.sha1Of(hedef))) {
                    continue;
                }
                // Creates parents such as filesDir/maps for "maps/a.dat"; files at the top level
                // already have filesDir as parent.
                hedef.getParentFile().mkdirs();
                isler.add(new IndirmeKaynak.Is(yol, hedef, boyut, sha, d.optBoolean("opt", false)));
                // Only stale files count, so two missing files of 6 and 200000 bytes give a total
                // of 200006.
                toplamBayt += boyut;
            }
        } catch (Exception e) {
            // Manifest failure on every server, bad JSON or a missing field all end here: the
            // message stays and nothing retries.
            goster("Dosya listesi alınamadı: " + e.getMessage());
            return;
        }

        final long toplamFinal = toplamBayt;
        // Atomic because it is incremented from the download callback and read later on the UI
        // thread.
        final AtomicInteger inen = new AtomicInteger();
        final IndirmeKaynak.TopluSonuc s = kaynak.topluIndir(isler,
                new IndirmeKaynak.TopluIlerleme() {
                    @Override
                    public boolean iptal() {
                        return mBitti;
                    }

                    @Override
                    public void ilerleme(final long bayt, final int biten, final int toplam) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The long arithmetic avoids int overflow; for example 100000 of
                                // 200006 bytes gives 49. A total of 0 shows 100 rather than
                                // dividing by zero.
                                mBar.setProgress(toplamFinal > 0 ? (int) (bayt * 100 / toplamFinal) : 100);
                                mDurum.setText("İndiriliyor: " + biten + "/" + toplam + " dosya, "
                                        + bayt + "/" + toplamFinal + " bayt");
                            }
                        });
                    }

                    @Override
                    public void tamam(IndirmeKaynak.Is is) {
                        inen.incrementAndGet();
                    }
                });

        // Any other status, such as after cancellation, matches neither branch, so nothing is
        // shown and nothing is started.
        if (s.durum == IndirmeKaynak.TOPLU_HATA) {
            goster("İndirme hatası: " + s.hataIs.path + " (" + s.hata + ")");
        } else if (s.durum == IndirmeKaynak.TOPLU_TAMAM) {
            // Posted to the same looper as the progress updates, so those queued earlier run
            // before the decision.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With nothing downloaded the game opens directly, which the second run in the
                    // activity test relies on.
                    if (getResources().getBoolean(R.bool.m2_self_update) && inen.get() > 0) {
                        yenidenBaslat();
                    } else {
                        startActivity(new Intent(DownloadActivity.this, Sancak2Activity.class));
                        finish();
                    }
                }
            });
        }
    }

    /** Yeni dosyalarla temiz bir surec: PhoenixActivity bu surecin bitmesini bekleyip baslaticiyi acar. */
    private void yenidenBaslat() {
        // The start request must go out before finishAffinity and killProcess, since nothing runs
        // in this process after the kill.
        startActivity(new Intent(this, PhoenixActivity.class)
                .putExtra(PhoenixActivity.EXTRA_MAIN_PID, android.os.Process.myPid()));
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void goster(final String yazi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDurum.setText(yazi);
            }
        });
    }
}
