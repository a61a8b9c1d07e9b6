package ru.galdavel.pult;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNsdManager;

/** Each NeboNet call as the page makes it, through the bridge of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NeboNetPluginTest {
    private static final String OK = "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello";

    /**
     * A device on loopback: each connection that it takes gets the next response (an empty one
     * drops it) once the request has arrived. Returns the requests.
     */
    private static List<String> serve(ServerSocket server, String... responses) {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        new Thread(() -> {
            for (String response : responses) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(300);
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    try {
                        for (int b; (b = in.read()) >= 0; ) request.write(b);
                    } catch (SocketTimeoutException quiet) {
                        // the whole request has come
                    }
                    requests.add(request.toString());
                    socket.getOutputStream().write(response.getBytes(ISO_8859_1));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return requests;
    }

    private static ServerSocket loopback(int port, String host) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    private static String url(ServerSocket server) {
        return "\"http://127.0.0.1:" + server.getLocalPort() + "/x\"";
    }

    @Test
    public void requestGivesStatusAndBodyOfGetAndPost() throws Exception {
        MainActivity activity = Device.start();
        ServerSocket server = loopback(0, "127.0.0.1");
        List<String> requests = serve(server, OK, "HTTP/1.0 201 Created\r\n\r\nmade", "HTTP/1.0 200 OK\r\n\r\n\u00ff\u0000\u0001");
        assertThat(Device.call(activity, "request", "{\"url\":" + url(server) + "}"),
                containsString("\"data\":{\"status\":200,\"data\":\"hello\"}"));
        assertThat(Device.call(activity, "request", "{\"url\":" + url(server) + ",\"method\":\"POST\",\"body\":\"a=1\"}"),
                containsString("\"data\":{\"status\":201,\"data\":\"made\"}"));
        assertThat(requests.get(1), containsString("POST /x HTTP/1.0\r\n"));
        assertTrue(requests.get(1).endsWith("Content-Length: 3\r\n\r\na=1"));
        assertThat(Device.call(activity, "request", "{\"url\":" + url(server) + ",\"binary\":true}"),
                containsString("\"data\":\"\\/wAB\""));
    }

    @Test
    public void requestRetriesAGetTwiceAfterADropAndRejectsWithTimeoutOrNet() throws Exception {
        MainActivity activity = Device.start();
        String shortBody = "HTTP/1.0 200 OK\r\nContent-Length: 9\r\n\r\nhel";
        ServerSocket server = loopback(0, "127.0.0.1");
        serve(server, shortBody, "", OK, "", "", "", shortBody);
        String get = "{\"url\":" + url(server) + "}";
        assertThat(Device.call(activity, "request", get), containsString("\"data\":\"hello\""));
        assertThat(Device.call(activity, "request", get), containsString("\"code\":\"NET\""));
        assertThat(Device.call(activity, "request", "{\"url\":" + url(server) + ",\"method\":\"POST\"}"),
                containsString("\"data\":{\"status\":200,\"data\":\"hel\"}"));

        ServerSocket silent = loopback(0, "127.0.0.1");
        long start = System.currentTimeMillis();
        assertThat(Device.call(activity, "request", "{\"url\":" + url(silent) + "}"),
                containsString("\"error\":{\"message\":\"timeout\",\"code\":\"TIMEOUT\"}"));
        assertTrue("a timeout is not tried again", System.currentTimeMillis() - start < 8000);
    }

    @Test
    public void readsContentLengthAndChunkedBodies() throws Exception {
        NeboNetPlugin.Resp r = NeboNetPlugin.parse("HTTP/1.0 404 Not Found\r\nContent-Length: 2\r\n\r\nokay".getBytes(ISO_8859_1), false);
        assertEquals(404, r.status);
        assertEquals("ok", new String(r.body, ISO_8859_1));
        r = NeboNetPlugin.parse(("HTTP/1.0 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n6;x=1\r\n world\r\n0\r\n\r\n").getBytes(ISO_8859_1), false);
        assertEquals("hello world", new String(r.body, ISO_8859_1));
    }

    @Test
    public void wifiInfoGivesTheWifiAddressBeforeAnother() throws Exception {
        MainActivity activity = Device.start();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        addNetwork(cm, 101, NetworkCapabilities.TRANSPORT_CELLULAR, "10.20.30.40/8");
        addNetwork(cm, 102, NetworkCapabilities.TRANSPORT_WIFI, "fe80::1/64", "192.168.1.23/24");
        assertThat(Device.call(activity, "wifiInfo", "{}"),
                containsString("\"data\":{\"wifi\":true,\"ip\":\"192.168.1.23\",\"prefix\":24}"));
    }

    private static void addNetwork(ConnectivityManager cm, int id, int transport, String... addresses) {
        Network network = ShadowNetwork.newInstance(id);
        LinkProperties link = new LinkProperties();
        for (String address : addresses) link.addLinkAddress(new LinkAddress(address));
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, new NetworkCapabilities.Builder().addTransportType(transport).build());
        shadowOf(cm).setLinkProperties(network, link);
    }

    @Test
    public void discoverGivesTheOrbitaAndRadarServicesWithIpv4Hosts() throws Exception {
        MainActivity activity = Device.start();
        ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
        List<NsdServiceInfo> services = new ArrayList<>();
        String[][] found = {{"Orbita-1", "127.0.0.2"}, {"printer", "127.0.0.3"}, {"Plane-Radar", "127.0.0.4"}, {"radar6", "::1"}};
        for (String[] s : found) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(s[0]);
            info.setServiceType("_http._tcp");
            info.setHost(InetAddress.getByName(s[1]));
            services.add(info);
        }
        Thread network = new Thread(() -> {
            try {
                while (nsd.getDiscoveryListeners("_http._tcp") == null) Thread.sleep(10);
                for (NsdServiceInfo s : services) nsd.getDiscoveryListeners("_http._tcp").get(0).onServiceFound(s);
                List<NsdServiceInfo> unresolved = new ArrayList<>(services);
                while (!unresolved.isEmpty()) {
                    for (NsdServiceInfo s : new ArrayList<>(unresolved)) {
                        if (nsd.getResolveListeners(s) == null) continue;
                        unresolved.remove(s);
                        nsd.getResolveListeners(s).get(0).onServiceResolved(s);
                    }
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // the call has ended
            }
        });
        network.start();
        assertThat(Device.call(activity, "discover", "{\"timeout\":500}"), containsString(
                "\"data\":{\"devices\":[{\"name\":\"Orbita-1\",\"ip\":\"127.0.0.2\"},{\"name\":\"Plane-Radar\",\"ip\":\"127.0.0.4\"}]}"));
        network.interrupt();
    }

    @Test
    public void scanGivesTheDevicesOfKnownKindButSelf() throws Exception {
        MainActivity activity = Device.start();
        String state = "HTTP/1.0 200 OK\r\n\r\n";
        try (ServerSocket orbita = loopback(80, "127.0.0.2"); ServerSocket radar = loopback(80, "127.0.0.3");
                ServerSocket self = loopback(80, "127.0.0.4"); ServerSocket other = loopback(80, "127.0.0.5")) {
            serve(orbita, state + "{\"sats\":2}");
            serve(radar, state + "{\"aircraft\":[]}");
            serve(self, state + "{\"sats\":1}");
            serve(other, state + "{\"lamp\":1}");
            String reply = Device.call(activity, "scan", "{\"base\":\"127.0.0.\",\"self\":\"127.0.0.4\"}");
            assertThat(reply, containsString("{\"ip\":\"127.0.0.2\",\"kind\":\"orbita\",\"state\":\"{\\\"sats\\\":2}\"}"));
            assertThat(reply, containsString("{\"ip\":\"127.0.0.3\",\"kind\":\"radar\",\"state\":\"{\\\"aircraft\\\":[]}\"}"));
            assertEquals(reply, 2, reply.split("\"ip\"").length - 1);
        }
    }

    @Test
    public void kindOfChecksOrbitaFirst() {
        assertEquals("orbita", NeboNetPlugin.kindOf("{\"style_count\":1,\"group_info\":{}}"));
        assertEquals("radar", NeboNetPlugin.kindOf("{\"style_count\":1}"));
        assertNull(NeboNetPlugin.kindOf("{\"sats_count\":1}"));
    }

    @Test
    public void openUrlStartsAViewIntentOrRejects() throws Exception {
        MainActivity activity = Device.start();
        assertThat(Device.call(activity, "openUrl", "{\"url\":\"http://127.0.0.2/\"}"), containsString("\"success\":true"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.2/", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertThat(Device.call(activity, "openUrl", "{}"), containsString("\"message\":\"no browser\""));
    }
}
