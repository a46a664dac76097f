/*
 * Serves byte arrays over the JDK HttpServer for the download tests. Every request is logged, with
 * its Range header if one is sent. A forced code in kod wins, an unknown path gets 404, and
 * otherwise the body is sent from the Range offset.
 */
package com.selrotra.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Testlerin yama sunucusu: verilen yollari sunar, Range'e uyar, istekleri kaydeder. */
final class YamaSunucusu implements AutoCloseable {

    /** yol -> icerik */
    final Map<String, byte[]> icerik = new ConcurrentHashMap<>();
    /** yol -> zorla verilecek HTTP kodu */
    final Map<String, Integer> kod = new ConcurrentHashMap<>();
    /** "yol" ya da "yol bytes=N-" */
    final List<String> istekler = Collections.synchronizedList(new ArrayList<>());
    volatile boolean rangeDestegi = true;
    private final HttpServer mSunucu;

    YamaSunucusu(int port) throws IOException {
        // Port 0 picks a free ephemeral port; base() reads back the real one.
        mSunucu = HttpServer.create(new InetSocketAddress(port), 0);
        mSunucu.createContext("/", ex -> {
            // Drops the leading slash, so keys look like "manifest.json" or "data/maps/a.dat".
            String yol = ex.getRequestURI().getPath().substring(1);
            String range = ex.getRequestHeaders().getFirst("Range");
            istekler.add(range == null ? yol : yol + " " + range);
            byte[] b = icerik.get(yol);
            // A forced code wins even when content exists; with no content and no code the default
            // is 404, and null means serve the body.
            Integer k = kod.getOrDefault(yol, b == null ? 404 : null);
            if (k != null) {
                // -1 tells HttpServer that no body follows.
                ex.sendResponseHeaders(k, -1);
            } else {
                // Keeps only the digits, so "bytes=400-" gives 400; with Range off or absent the
                // offset is 0, which yields a 200.
                int bas = range != null && rangeDestegi ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
                // The length is what remains: 1000 - 400 = 600.
                ex.sendResponseHeaders(bas > 0 ? 206 : 200, b.length - bas);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(b, bas, b.length - bas);
                }
            }
            ex.close();
        });
        mSunucu.start();
    }

    String base() {
        return "http://localhost:" + mSunucu.getAddress().getPort() + "/";
    }

    /** Dosyayi data/ altinda sunar ve manifest satirini dondurur. */
    String dosya(String yol, byte[] b, boolean opt) {
        icerik.put("data/" + yol, b);
        // The line has the shape DownloadActivity parses: path, size, sha1 and opt.
        return "{\"path\":\"" + yol + "\",\"size\":" + b.length + ",\"sha1\":\"" + sha1(b)
                + "\",\"opt\":" + opt + "}";
    }

    void manifest(String... satirlar) {
        icerik.put("manifest.json", ("{\"files\":[" + String.join(",", satirlar) + "]}").getBytes());
    }

    static String sha1(byte[] b) {
        try {
            // %040x pads to 40 lowercase hex digits, keeping the leading zeros BigInteger would
            // drop.
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(b)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges.
        mSunucu.stop(0);
    }
}
