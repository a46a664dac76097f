/*
 * Plain JUnit tests of IndirmeKaynak.dosya against two YamaSunucusu servers on ephemeral ports,
 * writing into a temporary folder. They cover resuming a .part file with Range, a server that
 * ignores Range, cleanup after a SHA-1 mismatch, and which HTTP failures change the server order
 * reported by ilik().
 */
package com.selrotra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class IndirmeKaynakTest {

    @Rule
    public TemporaryFolder mKlasor = new TemporaryFolder();
    private YamaSunucusu mAna;
    private YamaSunucusu mYedek;
    private IndirmeKaynak mKaynak;
    /**
     * 1000 random bytes from a fixed seed of 7, so every run uses the same content and hash.
     */
    private final byte[] mIcerik = new byte[1000];
    private File mHedef;
    private File mParca;

    @Before
    public void setUp() throws Exception {
        IndirmeKaynak.sBeklemeMs = 0;
        mAna = new YamaSunucusu(0);
        mYedek = new YamaSunucusu(0);
        mKaynak = new IndirmeKaynak(Arrays.asList(mAna.base(), mYedek.base()));
        new Random(7).nextBytes(mIcerik);
        mHedef = new File(mKlasor.getRoot(), "f.dat");
        mParca = new File(mKlasor.getRoot(), "f.dat.part");
    }

    @After
    public void tearDown() {
        mAna.close();
        mYedek.close();
    }

    private int indir(String sha) {
        return mKaynak.dosya("f", mHedef, mParca, mIcerik.length, sha, null).durum;
    }

    @Test
    public void parcaRangeIleSurerTamCevapYenidenYazar() throws Exception {
        mAna.icerik.put("f", mIcerik);
        // A 400-byte part makes the request "bytes=400-"; the server answers 206 with the
        // remaining 600 bytes, and the result must equal all 1000.
        Files.write(mParca.toPath(), Arrays.copyOf(mIcerik, 400));
        assertEquals(IndirmeKaynak.DOSYA_TAMAM, indir(YamaSunucusu.sha1(mIcerik)));
        assertEquals("[f bytes=400-]", mAna.istekler.toString());
        assertArrayEquals(mIcerik, Files.readAllBytes(mHedef.toPath()));
        assertFalse(mParca.exists());

        // Range'i yok sayan sunucu 200 ile tum dosyayi verir: .part bastan yazilir.
        mAna.rangeDestegi = false;
        mAna.istekler.clear();
        // A 5-byte part still asks for "bytes=5-", but with Range off the server sends all 1000
        // bytes with 200. The expected result shows the part rewritten from the start, not grown
        // to 1005 bytes.
        Files.write(mParca.toPath(), "bozuk".getBytes());
        assertEquals(IndirmeKaynak.DOSYA_TAMAM, indir(YamaSunucusu.sha1(mIcerik)));
        assertEquals("[f bytes=5-]", mAna.istekler.toString());
        assertArrayEquals(mIcerik, Files.readAllBytes(mHedef.toPath()));
    }

    @Test
    public void sha1TutmazsaParcaSilinirDosyaBasarisiz() {
        mAna.icerik.put("f", mIcerik);
        mYedek.icerik.put("f", mIcerik);
        // Both servers hold correct bytes but the expected hash differs, so the call must fail
        // with "sha1" in the message and leave neither the part nor the target.
        IndirmeKaynak.DosyaSonuc s = mKaynak.dosya("f", mHedef, mParca, mIcerik.length,
                YamaSunucusu.sha1("baska".getBytes()), null);
        assertEquals(IndirmeKaynak.DOSYA_HATA, s.durum);
        assertTrue(s.hata, s.hata.contains("sha1"));
        assertFalse(mParca.exists());
        assertFalse(mHedef.exists());
    }

    @Test
    public void yalnizca5xxYedegiBasaAlir() {
        mYedek.icerik.put("f", mIcerik);
        // A 404 from the main server falls through to the backup, yet ilk() must still return the
        // main base.
        mAna.kod.put("f", 404);
        assertEquals(IndirmeKaynak.DOSYA_TAMAM, indir(YamaSunucusu.sha1(mIcerik)));
        assertEquals(mAna.base(), mKaynak.ilk());

        // Only the 503 moves the backup to the front.
        mAna.kod.put("f", 503);
        assertEquals(IndirmeKaynak.DOSYA_TAMAM, indir(YamaSunucusu.sha1(mIcerik)));
        assertEquals(mYedek.base(), mKaynak.ilk());
    }
}
