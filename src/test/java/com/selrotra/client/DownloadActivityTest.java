/*
 * Runs DownloadActivity end to end under Robolectric against two local YamaSunucusu servers bound
 * to the ports of the main and backup URLs in resources. Each test drives the main looper in
 * calistir until an activity is started or the status line shows an expected error. It then checks
 * the started intent, the recorded process kill and the bytes written under filesDir.
 */
package com.selrotra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private YamaSunucusu mAna;
    private YamaSunucusu mYedek;

    @Before
    public void setUp() throws Exception {
        // Static field, so it is reset before every test rather than relying on earlier tests.
        IndirmeKaynak.sBeklemeMs = 0;
        // The resource URLs need explicit ports: getPort() returns -1 otherwise, and
        // InetSocketAddress rejects it.
        mAna = new YamaSunucusu(URI.create(mApp.getString(R.string.m2_base_url)).getPort());
        mYedek = new YamaSunucusu(URI.create(mApp.getString(R.string.m2_base_url_yedek)).getPort());
    }

    @After
    public void tearDown() {
        // Frees the fixed ports for the next test's setUp.
        mAna.close();
        mYedek.close();
    }

    /** Baslaticiyi calistirir; acilan etkinligi ya da (hicbiri acilmazsa) null dondurur. */
    private Intent calistir(ActivityController<DownloadActivity> c, String bekle) throws Exception {
        // setup() runs onCreate, which starts the worker thread.
        c.setup();
        // Up to 500 rounds of about 20 ms, roughly ten seconds, before failing; idle() runs the
        // runnables the worker posted.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands each started intent out once, so a later run sees only its own
            // start.
            Intent acilan = shadowOf(mApp).getNextStartedActivity();
            if (acilan != null) return acilan;
            // With bekle null, only an activity start ends the loop; otherwise a matching status
            // text ends it with null.
            if (bekle != null && durum(c).contains(bekle)) return null;
            Thread.sleep(20);
        }
        throw new AssertionError("baslatici bitmedi: " + durum(c));
    }

    private static String durum(ActivityController<DownloadActivity> c) {
        // Content frame, then the root LinearLayout, then child 2, the status TextView; reordering
        // views in onCreate breaks this.
        ViewGroup kok = c.get().findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) kok.getChildAt(0)).getChildAt(2)).getText().toString();
    }

    private byte[] yerel(String yol) throws Exception {
        return Files.readAllBytes(new File(mApp.getFilesDir(), yol).toPath());
    }

    @Test
    public void dosyalariGuncellerYenidenBaslarSonraOyunuAcar() throws Exception {
        byte[] a = "harita".getBytes();
        byte[] b = new byte[200_000];
        new java.util.Random(1).nextBytes(b);
        // Both files are missing on the first run, so both are fetched; expecting PhoenixActivity
        // requires m2_self_update to be true in the test resources.
        mAna.manifest(mAna.dosya("maps/a.dat", a, false), mAna.dosya("ses/b.ogg", b, false));

        Intent acilan = calistir(Robolectric.buildActivity(DownloadActivity.class), null);
        assertEquals(PhoenixActivity.class.getName(), acilan.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), acilan.getIntExtra(PhoenixActivity.EXTRA_MAIN_PID, -1));
        // Robolectric records the kill instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertArrayEquals(a, yerel("maps/a.dat"));
        assertArrayEquals(b, yerel("ses/b.ogg"));

        // Yeni surec: dosyalar guncel, yalnizca manifest istenir ve oyun acilir.
        mAna.istekler.clear();
        // Both files now match length and SHA-1, so nothing is queued and the game opens without a
        // restart.
        acilan = calistir(Robolectric.buildActivity(DownloadActivity.class), null);
        assertEquals(Sancak2Activity.class.getName(), acilan.getComponent().getClassName());
        assertEquals("[manifest.json]", mAna.istekler.toString());
        assertTrue(mYedek.istekler.isEmpty());
    }

    @Test
    public void anaSunucuManifestVermezseYedegeGecer() throws Exception {
        mYedek.manifest(mYedek.dosya("a.dat", "yedek".getBytes(), false));
        // A 500 on the main manifest sends the launcher to the backup, whose a.dat is then
        // downloaded.
        mAna.kod.put("manifest.json", 500);
        Intent acilan = calistir(Robolectric.buildActivity(DownloadActivity.class), null);
        assertEquals(PhoenixActivity.class.getName(), acilan.getComponent().getClassName());
        assertArrayEquals("yedek".getBytes(), yerel("a.dat"));

        // Manifest olmayan bir cevap da yedege birakir.
        mAna.kod.clear();
        // A 200 with HTML fails JSON parsing; the backup manifest lists a.dat, which is already on
        // disk, so the game opens.
        mAna.icerik.put("manifest.json", "<html>bakim</html>".getBytes());
        acilan = calistir(Robolectric.buildActivity(DownloadActivity.class), null);
        assertEquals(Sancak2Activity.class.getName(), acilan.getComponent().getClassName());
    }

    @Test
    public void istegeBagliDosyaAtlanirZorunluDosyaDurdurur() throws Exception {
        String eksikOpt = "{\"path\":\"opt/yok.dat\",\"size\":3,\"sha1\":\"" + YamaSunucusu.sha1("abc".getBytes())
                + "\",\"opt\":true}";
        // The optional entry's data is never served, so it gets a 404 and is skipped while a.dat
        // is fetched.
        mAna.manifest(eksikOpt, mAna.dosya("a.dat", "a".getBytes(), false));
        Intent acilan = calistir(Robolectric.buildActivity(DownloadActivity.class), null);
        assertEquals(PhoenixActivity.class.getName(), acilan.getComponent().getClassName());

        // a.dat is now local, so only the mandatory missing file is queued; its failure must name
        // the path in the message.
        mAna.manifest(eksikOpt.replace("true", "false"), mAna.dosya("a.dat", "a".getBytes(), false));
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class);
        assertNull(calistir(c, "hatası"));
        assertTrue(durum(c), durum(c).contains("opt/yok.dat"));
    }

    @Test
    public void sunucuYoksaHatayiGosterirVeBekler() throws Exception {
        // With both servers down the manifest fails everywhere, and the launcher must start
        // nothing.
        mAna.close();
        mYedek.close();
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class);
        assertNull(calistir(c, "alınamadı"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
