package com.selrotra.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sirali kaynak listesiyle indirme yapar: kucuk icerikleri bellege ceker,
 * dosyalari .part uzerinden indirip boyut ve SHA-1 ile dogrular, toplu
 * indirmeyi birden cok isci ile yurutur. Yedek kaynaktan basari gelirse
 * o kaynak oturum boyunca basa alinir.
 */
final class IndirmeKaynak {

    // baglanti/veri zaman asimlari
    static final int CONNECT_TIMEOUT_MS = 8_000;
    static final int READ_TIMEOUT_MS    = 20_000;

    static final int DOSYA_TAMAM = 0, DOSYA_IPTAL = 1, DOSYA_HATA = 2;
    static final int TOPLU_TAMAM = 0, TOPLU_IPTAL = 1, TOPLU_HATA = 2;

    // basarisiz denemeden sonra bekleme suresi (ms)
    static volatile int sBeklemeMs = 800;
    // paralel indirme sayisi (toplu indirmede ayni anda kac baglanti)
    static volatile int sParalel = 8;
    // bu boyut ve ustundeki dosyalar buyuk havuza girer. varsayilan 1 MB.
    static volatile long sBuyukEsik = 1_048_576L;
    // ayni anda en fazla kac buyuk dosya inebilir
    static volatile int sMaxBuyuk = 3;

    // Gunluk: durum ciktisi icin arayuz. varsayilan stdout.
    interface Gunluk { void yaz(String s); }
    static volatile Gunluk sGunluk = new Gunluk() {
        @Override public void yaz(String s) { System.out.println(s); }
    };
    /**
     * Reads the field once, so a concurrent change to null cannot slip in between the check and
     * the call. A null sGunluk turns logging off.
     */
    static void log(String s) { Gunluk g = sGunluk; if (g != null) g.yaz(s); }

    // alinan icerigi dogrular; uygun degilse firlatir
    interface Dogrula {
        void dogrula(byte[] icerik) throws Exception;
    }

    /** Icerigin alindigi kaynak ve icerigin kendisi. */
    static final class Sonuc {
        final String base;
        final byte[] body;
        Sonuc(String base, byte[] body) { this.base = base; this.body = body; }
    }

    /** 200 disi HTTP cevabi; kod, yedege gecis karari icin tutulur. */
    static final class HttpDurum extends IOException {
        final int code;
        HttpDurum(int code) { super("HTTP " + code); this.code = code; }
    }

    // kaynak base-URL'leri, tercih sirasina gore
    private final ArrayList<String> mBases = new ArrayList<String>();

    IndirmeKaynak(List<String> kaynaklar) {
        for (String b : kaynaklar) {
            // "x" and "x/" normalize to the same base, so only one of them is kept.
            String n = normalize(b);
            if (n != null && !mBases.contains(n)) mBases.add(n);
        }
    }

    /** URL sonuna '/' ekle; bos ya da null ise null doner. */
    static String normalize(String base) {
        if (base == null) return null;
        String b = base.trim();
        if (b.length() == 0) return null;
        if (!b.endsWith("/")) b = b + "/";
        return b;
    }

    /** Surekli sorulan sira, her seferinde liste kopyalansin (onal listeyi degistiriyor). */
    synchronized List<String> sira() { return new ArrayList<String>(mBases); }

    /** Siradaki ilk kaynak, yoksa null. */
    synchronized String ilk() { return mBases.isEmpty() ? null : mBases.get(0); }

    synchronized int adet() { return mBases.size(); }

    // basarili ama sirada gerideki kaynagi basa oturt (oturum omru)
    synchronized void onal(String base) {
        int i = mBases.indexOf(base);
        // Index 0 is already first and -1 is unknown, so both leave the order unchanged.
        if (i > 0) {
            mBases.remove(i);
            mBases.add(0, base);
            log("indirme kaynagi bu oturumda: " + base);
        }
    }

    // 5xx ve ag hatasinda evet; diger HTTP kodlarinda hayir.
    static boolean yedegeGec(Exception e) {
        // HttpDurum is itself an IOException, so it must be tested first. 4xx codes stop here, and
        // non-IO failures such as a Dogrula rejection never switch sources.
        if (e instanceof HttpDurum) return ((HttpDurum) e).code >= 500;
        return (e instanceof IOException);
    }

    // akisin tamamini oku ve kapat
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int k; (k = in.read(buf)) > 0;) bos.write(buf, 0, k);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    // hata govdesini okuyup kapat
    static void bosalt(HttpURLConnection con) {
        try {
            InputStream es = con.getErrorStream();
            if (es != null) {
                byte[] b = new byte[8192];
                while (es.read(b) > 0) { /* atla */ }
                es.close();
            }
        } catch (Exception ignored) { /* yoksay, bos donsun yeter */ }
    }

    static byte[] getir(String url) throws IOException {
        // onbellekten cevap alinmasin
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        boolean bosaltildi = false;
        try {
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setUseCaches(false);
            con.setRequestProperty("Cache-Control", "no-cache");
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The error body is drained, not discarded, so the connection can go back to the
                // keep-alive pool instead of being disconnected.
                bosalt(con);
                bosaltildi = true;
                throw new HttpDurum(code);
            }
            return readAll(con.getInputStream());
        } catch (Throwable e) {
            // baglanti yalniz hata halinde (bosaltilmadiysa) kapatilir
            if (!bosaltildi) con.disconnect();
            throw e;
        }
    }

    // yolun her parcasini ayri URL-kodla, '/' ayiraclari kalsin
    static String encodePath(String p) {
        StringBuilder b = new StringBuilder();
        // split drops trailing empty pieces, so "a/b/" encodes as "a/b".
        for (String s : p.split("/")) {
            if (b.length() > 0) b.append('/');
            try {
                // URLEncoder turns a space into '+', which means a literal plus in a path. A
                // literal '+' is already %2B before the replace, so "ses dosya/a+b.ogg" becomes
                // "ses%20dosya/a%2Bb.ogg".
                b.append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"));
            } catch (Exception unreachable) {
                b.append(s); // kodlanamazsa oldugu gibi ekle
            }
        }
        return b.toString();
    }

    /**
     * Kaynaklari sirayla dener ve icerigi bellege alir. Dogrula verilirse
     * icerik ondan gecmelidir. manifestModu ise her hatada sonraki kaynak
     * denenir, degilse yalniz yedege gecilebilir hatalarda. Son hata firlatilir.
     */
    Sonuc kucuk(String yol, boolean manifestModu, Dogrula dogrula) throws Exception {
        List<String> sira = sira();
        Exception sonHata = null;
        for (int i = 0; i < sira.size(); i++) {
            String base = sira.get(i);
            try {
                byte[] b = getir(base + yol);
                if (dogrula != null) dogrula.dogrula(b);
                // In kucuk, any successful backup is promoted, whatever the first source's error
                // was.
                if (i > 0) onal(base);
                return new Sonuc(base, b);
            } catch (Exception e) {
                sonHata = e;
                log(base + yol + " alinamadi: " + e);
                // Outside manifest mode, a 4xx or validation failure ends the loop, and that error
                // is thrown.
                if (manifestModu || yedegeGec(e)) continue;
                break;
            }
        }
        // An empty source list ends here with no attempt made.
        throw sonHata != null ? sonHata : new IOException("indirme kaynagi yok");
    }

    // ---- tekil dosya indir+dogrula ----

    // bir dosyanin SHA-1'ini hesapla. dosya yoksa/bozukse "". sonuc kucuk harfli
    // onaltilik olarak doner.
    static String sha1Of(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            InputStream in = new BufferedInputStream(new FileInputStream(f), 65536);
            try {
                byte[] buf = new byte[65536];
                for (int k; (k = in.read(buf)) > 0;) md.update(buf, 0, k);
            } finally {
                in.close();
            }
            StringBuilder b = new StringBuilder();
            // %x prints a negative byte as unsigned, so each byte gives two digits and the result
            // is always 40 characters.
            for (byte v : md.digest()) b.append(String.format("%02x", v));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tek dosya indirir+dogrular. Kaynaklari sirayla dener; .part varsa HTTP
     * Range ile kaldigi yerden devam eder. Boyut ve SHA-1 tutarsa .part hedefe
     * tasinir. Ilk kaynakta yedege gecilebilir hata olup yedekten inerse
     * o yedek basa alinir.
     */
    DosyaSonuc dosya(String yol, File hedef, File parca, long boyut, String sha,
                     final Ilerleme il) {
        DosyaSonuc s = new DosyaSonuc();
        List<String> sira = sira();
        boolean yedegeGecildi = false;
        for (int i = 0; i < sira.size(); i++) {
            String base = sira.get(i);
            // ilk kaynak 3, yedekler 2 kez denenir
            int adet = (i == 0) ? 3 : 2;
            for (int d = 0; d < adet; d++) {
                HttpURLConnection con = null;
                // true ise baglanti kapatilmadan birakilir
                boolean bosaltildi = false;
                try {
                    con = (HttpURLConnection) new URL(base + yol).openConnection();
                    con.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    con.setReadTimeout(READ_TIMEOUT_MS);
                    // Resume only when the .part holds some but not all bytes. An empty .part, or
                    // one at or past boyut, is fetched again from byte 0 without a Range header.
                    long mevcut = parca.exists() ? parca.length() : 0;
                    if (mevcut > 0 && mevcut < boyut)
                        con.setRequestProperty("Range", "bytes=" + mevcut + "-");
                    else
                        mevcut = 0;
                    int code = con.getResponseCode();
                    boolean parcali = code == HttpURLConnection.HTTP_PARTIAL;
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        bosalt(con);
                        bosaltildi = true;
                        throw new HttpDurum(code);
                    }
                    // On 206 the count starts at the bytes already on disk, so bayt() reports the
                    // file's total progress, not just this request's.
                    long toplam = parcali ? mevcut : 0;
                    InputStream in = new BufferedInputStream(con.getInputStream(), 65536);
                    // Append only on 206. A 200 means the server ignored Range and sent the whole
                    // body, so the .part is overwritten from the start.
                    OutputStream out = new FileOutputStream(parca, parcali);
                    byte[] buf = new byte[65536];
                    try {
                        for (int k; (k = in.read(buf)) > 0;) {
                            if (il != null && il.iptal()) {
                                // Returning here still runs both finally blocks: the streams
                                // close, and the connection is disconnected because bosaltildi is
                                // still false.
                                s.durum = DOSYA_IPTAL; return s; // .part kalir
                            }
                            out.write(buf, 0, k);
                            toplam += k;
                            if (il != null) il.bayt(toplam);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    bosaltildi = true;
                    // A short .part is kept, so the next attempt resumes from it. A longer one is
                    // restarted from zero by the Range check above.
                    if (parca.length() != boyut) {
                        throw new Exception("boyut uyusmuyor " + parca.length() + "/" + boyut);
                    }
                    if (!sha.equalsIgnoreCase(sha1Of(parca))) {
                        // A hash mismatch throws away the .part, so the next attempt downloads
                        // from scratch instead of resuming corrupt bytes.
                        parca.delete();
                        throw new Exception("sha1 uyusmuyor");
                    }
                    // boyut ve hash tuttu: eski hedefi sil, .part'i yerine tasi
                    if (hedef.exists()) hedef.delete();
                    if (!parca.renameTo(hedef))
                        throw new Exception("dosya yerlestirilemedi");
                    s.durum = DOSYA_TAMAM;
                    s.base = base;
                    if (i > 0) {
                        log(yol + ": yedek kaynaktan indi (" + base + ")");
                        // A backup is promoted only when the first source failed with a 5xx or
                        // network error. After a 4xx on the first source, the order stays as it
                        // is.
                        if (yedegeGecildi) onal(base);
                    }
                    return s;
                } catch (Exception e) {
                    s.hata = e.toString();
                    if (i == 0 && yedegeGec(e)) yedegeGecildi = true;
                    log(yol + " (" + base + "): " + s.hata);
                    try {
                        Thread.sleep(sBeklemeMs);
                    } catch (InterruptedException ex) { }
                } finally {
                    // govde okunurken ya da oncesinde kesilen baglantiyi kapat
                    if (con != null && !bosaltildi) con.disconnect();
                }
            }
        }
        s.durum = DOSYA_HATA;
        return s;
    }

    static final class DosyaSonuc {
        String base;
        int durum = DOSYA_HATA;
        String hata = "";
    }

    // dosya ilerlemesi (o ana kadar yazilan bayt) ve iptal sorgusu
    interface Ilerleme {
        void bayt(long indirilenBayt);
        boolean iptal();
    }

    // ---- toplu indirme: buyuk/kucuk havuz + ortak kuyruk ----
    //
    //   - liste boyuta gore iki havuza bolunur: buyukListe / kucukListe
    //   - sParalel kadar isci ayni kuyruklardan is ceker
    //   - oncelik buyuklerde, ama ayni anda en fazla sMaxBuyuk buyuk dosya iner
    //     (kucuk is kalmadiysa sinir uygulanmaz)

    // istege bagli (opt) dosyanin hatasi toplu indirmeyi durdurmaz, atlanir.
    static final class Is {
        final String path;
        final File dst;
        final long size;
        final String sha;
        final boolean opt;
        // URL'de yolun onune eklenen kok, varsayilan "data/"
        final String kok;
        Is(String path, File dst, long size, String sha, boolean opt) {
            this(path, dst, size, sha, opt, "data/");
        }
        Is(String path, File dst, long size, String sha, boolean opt, String kok) {
            this.path = path;
            this.dst = dst;
            this.size = size;
            this.sha = sha;
            this.opt = opt;
            this.kok = kok;
        }
    }

    static final class TopluSonuc {
        int durum = TOPLU_TAMAM;
        String hata = "";
        Is hataIs;
        // indirilemeyip atlanan istege bagli dosyalar (bilgi icin)
        final List<Is> atlanan = Collections.synchronizedList(new ArrayList<Is>());
        long sureMs;
    }

    interface TopluIlerleme {
        boolean iptal();
        void ilerleme(long indirilenToplam, int biten, int toplam);
        void tamam(Is is);
    }

    TopluSonuc topluIndir(List<Is> isler, final TopluIlerleme il) {
        long baslamaZaman = System.currentTimeMillis();
        TopluSonuc s = new TopluSonuc();

        // esige gore havuzlara bol, ayni yol bir kez alinir
        final LinkedList<Is> buyukListe = new LinkedList<Is>();
        final LinkedList<Is> kucukListe = new LinkedList<Is>();
        Set<String> gorulenYol = new HashSet<String>();
        for (Is j : isler) {
            // The first job for a path wins. Later duplicates are dropped even if their size or
            // hash differs.
            if (!gorulenYol.add(j.path)) continue; // ayni yoldan iki kez
            // A file of exactly sBuyukEsik bytes, e.g. 1,048,576, goes to the large pool.
            if (j.size >= sBuyukEsik) buyukListe.add(j); else kucukListe.add(j);
        }
        Comparator<Is> boyutSirasi = new Comparator<Is>() {
            public int compare(Is a, Is b) {
                // Compares instead of subtracting, so long sizes cannot overflow into the wrong
                // sign. Order is largest first.
                return a.size < b.size ? 1 : a.size > b.size ? -1 : 0;
            }
        };
        Collections.sort(buyukListe, boyutSirasi); // en buyuk once
        Collections.sort(kucukListe, boyutSirasi);

        final int toplam = buyukListe.size() + kucukListe.size();
        final AtomicLong inenBayt = new AtomicLong();
        final AtomicInteger bitenSayisi = new AtomicInteger();
        // One-element arrays let the anonymous workers change shared state. Reads and writes are
        // guarded by kilit, except the lock-free check in iptal().
        final int[] aktifBuyuk = { 0 };
        // bir isci kalici hata bulunca digerlerini durdurur
        final boolean[] durdu = { false };

        final Object kilit = new Object();
        // is sayisindan fazla isci acma
        int isciSayisi = Math.max(1, Math.min(sParalel, Math.max(1, toplam)));
        Thread[] isciler = new Thread[isciSayisi];
        for (int ti = 0; ti < isciSayisi; ti++) {
            final String ad = "m2indir-" + ti;
            Runnable isci = new Runnable() {
                public void run() {
                    while (true) {
                        Is j = null;
                        boolean buyukMu = false;
                        synchronized (kilit) {
                            if (durdu[0]) return;
                            if (il.iptal()) {
                                return;
                            }
                            // oncelik buyukte: sinir asilmadiysa ya da kucuk
                            // is kalmadiysa buyuk al, yoksa kucuk al
                            if (!buyukListe.isEmpty()
                                    && (aktifBuyuk[0] < sMaxBuyuk || kucukListe.isEmpty())) {
                                j = buyukListe.poll();
                                buyukMu = true;
                                aktifBuyuk[0]++;
                            } else if (!kucukListe.isEmpty()) {
                                j = kucukListe.poll();
                            } else {
                                return;
                            }
                        }

                        // dosyanin toplam bayta katkisi; ilerlemede fark eklenir
                        final long[] katki = { 0 };
                        // The URL is base, then kok as given, then the encoded path. Only the path
                        // is encoded.
                        DosyaSonuc sonuc = dosya(j.kok + encodePath(j.path), j.dst,
                            new File(j.dst.getPath() + ".part"), j.size, j.sha,
                            new Ilerleme() {
                                public boolean iptal() {
                                    // Lets another worker's fatal error abort this download
                                    // mid-stream, leaving its .part behind.
                                    if (durdu[0]) return true;
                                    return il.iptal();
                                }
                                public void bayt(long t) {
                                    // bayt() passes a per-file running total, so only the
                                    // difference is added. A retry that restarts lower gives a
                                    // negative difference and lowers the shared total.
                                    long fark = t - katki[0];
                                    katki[0] = t;
                                    il.ilerleme(inenBayt.addAndGet(fark),
                                        bitenSayisi.get(), toplam);
                                }
                            });
                        synchronized (kilit) {
                            // The counter drops after every outcome, so it counts only large
                            // downloads that are still running.
                            if (buyukMu) aktifBuyuk[0]--;
                        }

                        if (sonuc.durum == DOSYA_TAMAM) {
                            // On success the file's contribution is topped up to exactly j.size,
                            // whatever progress was reported.
                            inenBayt.addAndGet(j.size - katki[0]);
                            il.tamam(j);
                            il.ilerleme(inenBayt.get(), bitenSayisi.incrementAndGet(), toplam);
                        } else {
                            // On failure or skip, everything this file added is taken back out of
                            // the total.
                            inenBayt.addAndGet(-katki[0]);
                            // A cancelled worker exits without touching s.durum. The result
                            // becomes TOPLU_IPTAL only if no error was recorded.
                            if (sonuc.durum == DOSYA_IPTAL) return;
                            // istege bagli dosya atlanir, digerleri devam eder
                            if (j.opt) {
                                log("istege bagli dosya atlandi: "
                                    + j.path + " (" + sonuc.hata + ")");
                                s.atlanan.add(j);
                                // A skipped optional file counts as finished but adds no bytes.
                                bitenSayisi.incrementAndGet();
                                continue;
                            }
                            synchronized (kilit) {
                                // Only the first fatal error is recorded. Workers that fail later
                                // just exit.
                                if (!durdu[0]) {
                                    durdu[0] = true;
                                    s.durum = TOPLU_HATA;
                                    s.hataIs = j;
                                    s.hata = sonuc.hata;
                                }
                            }
                            return;
                        }
                    }
                }
            };
            Thread t = new Thread(isci, ad);
            isciler[ti] = t;
            t.start();
        }
        for (Thread t : isciler) try { t.join(); } catch (InterruptedException ignored) {}

        if (s.durum == TOPLU_TAMAM && il.iptal()) s.durum = TOPLU_IPTAL;
        s.sureMs = System.currentTimeMillis() - baslamaZaman;
        return s;
    }
}
