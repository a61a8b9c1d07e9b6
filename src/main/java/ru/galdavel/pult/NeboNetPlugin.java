/*
 * Gives the web layer native networking as the NeboNet Capacitor plugin: plain HTTP requests over
 * a fresh socket per call, a snapshot of the device's IPv4 address, mDNS discovery of matching
 * services, a probe of the 254 host addresses that follow a prefix, and opening links in an
 * external app. request and scan both go through http, which writes the request by hand and reads
 * until the declared length or end of stream. It then hands the bytes to parse, which strips the
 * header and trims or dechunks the body. request, discover and scan do their blocking work on the
 * shared pool and resolve or reject the PluginCall from that worker thread, while wifiInfo and
 * openUrl answer on the calling thread.
 */
package ru.galdavel.pult;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "NeboNet")
public class NeboNetPlugin extends Plugin {

    /**
     * Shared by request, discover and scan; a cached pool makes a new thread when none is idle, so
     * concurrent calls do not queue behind each other.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * The property is JVM-wide, so it affects HttpURLConnection users across the process but not
     * the raw sockets opened by http below.
     */
    @Override
    public void load() {
        // Отключаем keep-alive системного HTTP-стека.
        System.setProperty("http.keepAlive", "false");
    }

    // Лёгкий HTTP/1.0 на своём сокете, который закрывается после ответа.
    static final class Resp { int status; byte[] body; }

    /**
     * Returns the status and body, or throws IOException from connect, write or read
     * (SocketTimeoutException when a read waits too long) and parse errors. Only POST sends a
     * body; for other methods body is ignored. The read timeout is never below 4000 ms, e.g.
     * connTimeout 700 allows 700 ms to connect and 4000 ms per read.
     */
    static Resp http(String method, String url, String body, int connTimeout) throws Exception {
        URL u = new URL(url);
        String host = u.getHost();
        // getPort returns -1 when the URL names no port, which selects 80.
        int port = u.getPort() > 0 ? u.getPort() : 80;
        String path = u.getFile().isEmpty() ? "/" : u.getFile();
        byte[] bodyBytes = "POST".equals(method)
                ? (body == null ? "" : body).getBytes(StandardCharsets.UTF_8) : new byte[0];
        StringBuilder req = new StringBuilder();
        req.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
        req.append("Host: ").append(port == 80 ? host : host + ":" + port)
           .append("\r\nX-Radar: 1\r\n");
        req.append("Connection: close\r\nAccept: */*\r\nUser-Agent: GaldavelPult/1.0\r\n");
        if ("POST".equals(method)) {
            req.append("Content-Type: application/x-www-form-urlencoded\r\n")
               .append("Content-Length: ").append(bodyBytes.length).append("\r\n");
        }
        req.append("\r\n");

        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(host, port), connTimeout);
            sock.setSoTimeout(Math.max(connTimeout, 4000));
            OutputStream os = sock.getOutputStream();
            // The header text maps one char to one byte in ISO-8859-1, while the body was encoded
            // as UTF-8 on its own, and Content-Length counts those UTF-8 bytes.
            os.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (bodyBytes.length > 0) os.write(bodyBytes);
            os.flush();

            InputStream in = sock.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int needAll = -1;
            for (;;) {
                int n = in.read(tmp);
                // A negative count means end of stream; both it and zero end reading with whatever
                // has arrived.
                if (n <= 0) break;
                buf.write(tmp, 0, n);
                // Rescans the whole buffer on each read until the blank line arrives; after that
                // needAll stays fixed, and 0 means read until the server closes.
                if (needAll < 0) needAll = expectedTotal(buf.toByteArray());
                // Тело с известной длиной считано полностью → отдаём сразу, не
                // дожидаясь read()==-1.
                if (needAll > 0 && buf.size() >= needAll) break;
            }
            // shortOk is true only for POST, so a truncated POST reply still yields what arrived
            // while a truncated GET reply throws.
            return parse(buf.toByteArray(), "POST".equals(method));
        }
    }

    // Сколько всего байт ответа ожидается (заголовок + Content-Length); -1, если
    // заголовок ещё не дочитан; 0, если длина не задана или ответ chunked —
    // тогда дочитываем до EOF.
    static int expectedTotal(byte[] raw) {
        // Example: a 100-byte header with Content-Length: 20 gives 120. The name must follow a
        // line feed, so it is never taken from the status line; p + 16 skips the 16 characters of
        // the line feed plus content-length:, and the value runs to the next CR. A value that does
        // not parse falls back to 0, i.e. read to end of stream.
        int he = headEnd(raw);
        if (he < 0) return -1;
        String head = new String(raw, 0, he, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        // Matched on the lowercased header, but only with exactly one space after the colon.
        if (head.contains("transfer-encoding: chunked")) return 0;
        int p = head.indexOf("\ncontent-length:");
        if (p < 0) return 0;
        int e = head.indexOf('\r', p + 1);
        try {
            String val = head.substring(p + 16, e).trim();
            return he + Integer.parseInt(val);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the body offset, just past the first CRLFCRLF; e.g. HTTP/1.0 200 OK followed by two
     * CRLFs (19 bytes) gives 19.
     */
    static int headEnd(byte[] b) {
        for (int i = 3; i < b.length; i++)
            if (b[i] == '\n' && b[i - 1] == '\r' && b[i - 2] == '\n' && b[i - 3] == '\r')
                return i + 1;
        return -1;
    }

    /**
     * @param shortOk true для POST: тело может прийти короче Content-Length
     *   → отдаём что есть, не кидая ошибку.
     */
    static Resp parse(byte[] raw, boolean shortOk) throws IOException {
        int he = headEnd(raw);
        if (he < 0) throw new IOException("bad response");
        String head = new String(raw, 0, he, StandardCharsets.ISO_8859_1);
        String statusLine = head.split("\r\n", 2)[0];
        Resp r = new Resp();
        String[] sl = statusLine.split(" ");
        // The code is the second space-separated token of the first line, e.g. HTTP/1.0 404 Not
        // Found gives 404; a non-numeric token throws NumberFormatException, which request reports
        // as NET without retrying.
        r.status = sl.length > 1 ? Integer.parseInt(sl[1].trim()) : 0;
        byte[] body = Arrays.copyOfRange(raw, he, raw.length);
        String headLc = head.toLowerCase(Locale.ROOT);
        if (headLc.contains("transfer-encoding: chunked")) {
            body = unchunk(body);
        } else {
            int total = expectedTotal(raw);
            if (total > 0) {
                // Bytes past header plus Content-Length are dropped; with no usable length the
                // whole rest is the body.
                if (raw.length < total && !shortOk) throw new IOException("short body " + raw.length + "/" + total);
                int end = Math.min(total, raw.length);
                body = Arrays.copyOfRange(raw, he, end);
            }
        }
        r.body = body;
        return r;
    }

    /**
     * Walks size line, CRLF, data, CRLF records with the size in hex and any ;extension cut off,
     * e.g. 5, CRLF, hello, CRLF, 0, CRLF, CRLF yields hello. Stops at the zero-size chunk, a size
     * that does not parse or a size line with no CRLF; a chunk cut short by the end of the buffer
     * is copied as far as it goes, and trailers are not read.
     */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int e = i;
            while (e + 1 < in.length && !(in[e] == '\r' && in[e + 1] == '\n')) e++;
            if (e + 1 >= in.length) break;
            String sizeStr = new String(in, i, e - i, StandardCharsets.ISO_8859_1).split(";")[0].trim();
            int size;
            try { size = Integer.parseInt(sizeStr, 16); } catch (Exception ex) { break; }
            if (size == 0) break;
            int start = e + 2;
            int end = Math.min(start + size, in.length);
            out.write(in, start, end - start);
            // Skips the CRLF after the data; when end was clipped to the buffer length, i passes
            // it and the loop ends.
            i = end + 2;
        }
        return out.toByteArray();
    }

    @PluginMethod
    public void request(PluginCall call) {
        String url = call.getString("url");
        String method = call.getString("method", "GET");
        String body = call.getString("body", "");
        int connTimeout = call.getInt("timeout", 5000);
        // binary: тело отдаём в base64
        boolean b64 = Boolean.TRUE.equals(call.getBoolean("binary", false));
        pool.execute(() -> {
            try {
                Resp resp;
                // GET повторяем при обрыве соединения (до двух повторов);
                // таймаут ожидания не повторяем.
                int attempts = 0;
                for (;;) {
                    try {
                        resp = http(method, url, body, connTimeout);
                        break;
                    } catch (IOException e) {
                        // attempts counts retries, so a GET gets at most three tries with 300 ms
                        // pauses; exceptions that are not IOException, such as
                        // NumberFormatException from parse, end the call at once.
                        if (!"GET".equals(method) || attempts >= 2
                                || e instanceof SocketTimeoutException) throw e;
                        attempts++;
                        Thread.sleep(300);
                    }
                }
                JSObject o = new JSObject();
                o.put("status", resp.status);
                o.put("data", b64
                        ? Base64.encodeToString(resp.body, Base64.NO_WRAP)
                        : new String(resp.body, StandardCharsets.UTF_8));
                call.resolve(o);
            } catch (SocketTimeoutException te) {
                call.reject("timeout", "TIMEOUT");
            } catch (Exception e) {
                // String.valueOf turns a null message into the text null.
                call.reject(String.valueOf(e.getMessage()), "NET");
            }
        });
    }

    /** Snapshot состояния сети + текущий IP. */
    @PluginMethod
    public void wifiInfo(PluginCall call) {
        JSObject o = new JSObject();
        boolean wifi = false; String ip = ""; int prefix = 0;
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Keeps the last non-loopback IPv4 address of the first Wi-Fi or Ethernet network;
            // until one is met, the first IPv4 address of any other network is kept with wifi
            // false. With no match the result is an empty ip and prefix 0; prefix is the subnet
            // length, e.g. 24.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null) continue;
                boolean isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    if (la.getAddress() instanceof Inet4Address
                            && !la.getAddress().isLoopbackAddress()
                            && (isWifi || ip.isEmpty())) {
                        ip = la.getAddress().getHostAddress();
                        prefix = la.getPrefixLength();
                        wifi = isWifi;
                    }
                }
                // wifi is only true once a Wi-Fi or Ethernet address was taken, so other networks
                // never stop the search.
                if (wifi) break;
            }
        }
        o.put("wifi", wifi); o.put("ip", ip); o.put("prefix", prefix);
        call.resolve(o);
    }

    /** mDNS-обнаружение устройств (Android NsdManager). */
    @PluginMethod
    public void discover(PluginCall call) {
        // Resolves with devices holding name and IPv4 address after about timeout ms of browsing
        // plus up to 2 s per matched service; with no NsdManager it answers an empty list at once.
        int timeout = call.getInt("timeout", 3500);
        NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        // MulticastLock снимает фильтрацию multicast-кадров Wi-Fi-драйвером —
        // без него на части устройств mDNS-ответы не доходят до приложения.
        final WifiManager wifi = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final List<JSObject> found =
                Collections.synchronizedList(new ArrayList<>());
        if (nsd == null) {
            JSObject o = new JSObject();
            o.put("devices", new JSArray());
            call.resolve(o);
            return;
        }
        pool.execute(() -> {
            WifiManager.MulticastLock lock = null;
            try {
                if (wifi != null) {
                    lock = wifi.createMulticastLock("nebo-mdns");
                    // Not reference-counted, so the single release below frees it.
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
            } catch (Exception ignored) {}
            final List<NsdServiceInfo> pending =
                    Collections.synchronizedList(new ArrayList<>());
            NsdManager.DiscoveryListener dl = new NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String t) {}
                public void onDiscoveryStopped(String t) {}
                public void onStartDiscoveryFailed(String t, int e) {}
                public void onStopDiscoveryFailed(String t, int e) {}
                public void onServiceLost(NsdServiceInfo s) {}
                public void onServiceFound(NsdServiceInfo s) {
                    // Lowercased in the default locale; plane-radar already contains radar, so any
                    // name with orbita or radar is kept.
                    String n = s.getServiceName() == null ? "" : s.getServiceName().toLowerCase();
                    if (n.contains("orbita") || n.contains("plane-radar") || n.contains("radar"))
                        pending.add(s);
                }
            };
            try {
                nsd.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, dl);
                // The worker sleeps through the browse window while found services are added to
                // pending from NsdManager callbacks.
                Thread.sleep(timeout);
            } catch (Exception ignored) {}
            try { nsd.stopServiceDiscovery(dl); } catch (Exception ignored) {}
            // Найденные службы резолвим по одной, ожидая каждую до 2 с.
            List<NsdServiceInfo> snapshot;
            // Copied under the list's own lock, since callbacks may still add to pending during
            // iteration.
            synchronized (pending) { snapshot = new ArrayList<>(pending); }
            for (NsdServiceInfo s : snapshot) {
                try {
                    final Object sem = new Object();
                    // The one-element array lets the listener set the flag; both sides hold sem,
                    // so a result that comes before wait starts is seen as done and not waited
                    // for.
                    final boolean[] done = { false };
                    nsd.resolveService(s, new NsdManager.ResolveListener() {
                        public void onResolveFailed(NsdServiceInfo si, int e) {
                            synchronized (sem) { done[0] = true; sem.notifyAll(); }
                        }
                        public void onServiceResolved(NsdServiceInfo si) {
                            InetAddress host = si.getHost();
                            // Non-IPv4 hosts are dropped, but completion is still signalled below.
                            if (host instanceof Inet4Address) {
                                JSObject d = new JSObject();
                                d.put("name", si.getServiceName());
                                d.put("ip", host.getHostAddress());
                                found.add(d);
                            }
                            synchronized (sem) { done[0] = true; sem.notifyAll(); }
                        }
                    });
                    // Waits at most 2000 ms; a result arriving later is added to found only if it
                    // lands before found is copied.
                    synchronized (sem) { if (!done[0]) sem.wait(2000); }
                } catch (Exception ignored) {}
            }
            // Released before the call is resolved.
            if (lock != null) { try { lock.release(); } catch (Exception ignored) {} }
            JSArray arr = new JSArray();
            synchronized (found) { for (JSObject d : found) arr.put(d); }
            JSObject o = new JSObject();
            o.put("devices", arr);
            call.resolve(o);
        });
    }

    /**
     * Определение типа устройства по JSON ответа /api/state.
     * orbita — поля group_info/sats; radar — поля style_count/aircraft; иначе null.
     */
    static String kindOf(String s) {
        // Plain substring matches on quoted key names, with orbita checked first; e.g. text
        // holding both "sats" and "aircraft" gives orbita.
        if (s == null) return null;
        if (s.contains("\"group_info\"") || s.contains("\"sats\"")) return "orbita";
        if (s.contains("\"style_count\"") || s.contains("\"aircraft\"")) return "radar";
        return null;
    }

    /**
     * Сканирование подсети по /api/state. Устройства, не ответившие вовремя или
     * отдавшие неузнаваемый ответ, отсеиваются. Возвращает найденные devices
     * одним ответом (ip, kind, state).
     */
    @PluginMethod
    public void scan(PluginCall call) {
        String base = call.getString("base", "");
        int timeout = call.getInt("timeout", 700);
        String self = call.getString("self", "");
        pool.execute(() -> {
            List<JSObject> results = Collections.synchronizedList(new ArrayList<>());
            // 254 probes over 48 threads run in about six rounds; each probe may spend its connect
            // timeout and then at least 4000 ms per read, and failed probes are not retried.
            ExecutorService ex = Executors.newFixedThreadPool(48);
            for (int i = 1; i < 255; i++) {
                String ip = base + i;
                if (ip.equals(self)) continue;
                ex.execute(() -> {
                    try {
                        Resp r = http("GET", "http://" + ip + "/api/state", null, timeout);
                        if (r.status == 200) {
                            String s = new String(r.body, StandardCharsets.UTF_8);
                            String kind = kindOf(s);
                            if (kind != null) {
                                JSObject d = new JSObject();
                                d.put("ip", ip);
                                d.put("kind", kind);
                                d.put("state", s);
                                results.add(d);
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
            ex.shutdown();
            // Probes still running after 30 s are left behind, and whatever they add after the
            // copy below is not returned.
            try { ex.awaitTermination(30, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            JSArray arr = new JSArray();
            synchronized (results) { for (JSObject d : results) arr.put(d); }
            JSObject o = new JSObject();
            o.put("devices", arr);
            call.resolve(o);
        });
    }

    /** Открыть URL во внешнем браузере. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        // NEW_TASK lets startActivity start from a non-activity context; any failure, such as no
        // app to handle the URL, rejects with no browser.
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(call.getString("url")));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("no browser");
        }
    }
}
