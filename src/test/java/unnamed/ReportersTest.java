/*
 * Checks the stats, heartbeat, channel-close, server-config and HTTP-DNS reporters by running them
 * against servers on this machine, then reads both the requests that arrive and the callbacks the
 * reporters make. A socket front takes proxy connections, fixes up the request line and forwards
 * the bytes to an HttpServer. There serve records each request and builds the reply from it.
 * CONNECT tunnels end in TLS with a certificate that keytool generates once. Setup points the JVM
 * proxy properties and the default HTTPS socket factory at these servers, and teardown restores
 * them. Setting down makes every service answer 503.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.LSMediaCapture.l;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SDK's reporters keep their URLs; the JVM's HTTP and HTTPS proxy settings send them to a
 * stand-in of the stats, HTTP-DNS and edge services on this machine, which answers from the request.
 * HTTPS ends at the stand-in with a certificate for the services' hosts that the JVM is told to trust.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportersTest {
    /**
     * proxy answers the requests; front is the socket that the JVM's proxy settings point to, and
     * it relays to proxy.
     */
    private HttpServer proxy;
    private ServerSocket front;
    /**
     * Each entry is "METHOD uri body". serve adds to the list while holding this object's lock.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * URLs closed through /closechannel. A type=1 report for one of them is answered with action
     * 1.
     */
    private final Set<String> closedChannels = new HashSet<>();
    /**
     * Set by the test thread and read on server threads, hence volatile.
     */
    private volatile boolean down;
    private final List<String> calls = new ArrayList<>();
    private l capture;
    /**
     * The JVM's own factory, saved so stop can put it back.
     */
    private SSLSocketFactory jvmTls;
    /**
     * Static so that keytool runs at most once per JVM and every test shares the context.
     */
    private static SSLContext servicesTls;

    @Before
    public void proxyOnThisMachine() throws Exception {
        // Port 0 takes any free port, and the "/" context sends every path to serve.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", this::serve);
        proxy.start();
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // The accept loop ends when stop closes front and accept throws.
                while (true) {
                    Socket client = front.accept();
                    // Each client gets its own thread, so a tunnel blocked in a read does not hold
                    // up the others.
                    new Thread(() -> relay(client)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(front.getLocalPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Both schemes go through front, so HTTPS requests arrive there as CONNECT.
        System.setProperty("https.proxyPort", String.valueOf(front.getLocalPort()));
        jvmTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Connections opened from here on trust the generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        // The overrides below record each callback as a string in calls; only the CameraCapture
        // argument is non-null.
        capture = new l(null, new CameraCapture(0), null, null, null, null, null, null, null, null, null) {
            @Override public void a(boolean sent) { calls.add("statsDone " + sent); }
            @Override public void K() { calls.add("statsFailed"); }
            @Override public void h(int interval) { calls.add("interval " + interval); }
            @Override public void N() { calls.add("heartbeatDone"); }
            @Override public void L() { calls.add("heartbeatFailed"); }
            @Override public void M() { calls.add("serverStop"); }
            @Override public void Q() { calls.add("closeDone"); }
            @Override public void R() { calls.add("closeFailed"); }
            @Override public void P() { calls.add("configFailed"); }
            @Override public void O() { calls.add("dnsFailed"); }
            @Override public void e(String url) { calls.add("url " + url); }
            @Override public void a(boolean ip, int interval, int t1, int s1, int t2, int s2, int t3, int s3, int t4, int type) {
                // All nine numbers go into one list so a whole QoS callback is compared as a
                // single string.
                calls.add("qos " + ip + " " + Arrays.asList(interval, t1, s1, t2, s2, t3, s3, t4, type));
            }
        };
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmTls);
        proxy.stop(0);
        try {
            front.close();
        } catch (IOException ignored) {
        }
    }

    /** The services' certificate, made once with the JDK's keytool; the stand-in serves it and the JVM trusts it. */
    private static synchronized SSLContext tls() throws Exception {
        if (servicesTls == null) {
            // nanoTime makes the file name unique in the temp directory; the file is deleted once
            // loaded.
            File store = new File(System.getProperty("java.io.tmpdir"), "services-" + System.nanoTime() + ".p12");
            // The SAN lists both service hosts, so hostname checks pass for either one; the
            // certificate is valid for 2 days.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "services", "-dname", "CN=stats.live.example", "-ext", "SAN=dns:stats.live.example,dns:sdkstats.example",
                    "-validity", "2", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
            // A non-zero keytool exit fails the setup.
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same key store feeds both the key and trust managers, so the self-signed
            // certificate is served and trusted by one context.
            tmf.init(keys);
            servicesTls = SSLContext.getInstance("TLS");
            servicesTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        return servicesTls;
    }

    /**
     * The proxy's front: like any proxy it reads "GET http://host HTTP/1.1" (no path) as "/", which HttpServer can't route.
     * A CONNECT tunnel ends here in TLS, and its request is passed on as "POST https://host/path".
     */
    private void relay(Socket client) {
        // Each client gets a fresh connection to the HttpServer; try-with-resources closes both
        // sockets once the reply has been piped back.
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), proxy.getAddress().getPort()); Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream back = c.getOutputStream();
            String line = readLine(in);
            if (line.startsWith("CONNECT ")) {
                // Splitting on space or colon puts the host at index 1: "CONNECT
                // sdkstats.example:443 HTTP/1.1" gives "sdkstats.example".
                String host = line.split("[ :]")[1];
                while (readLine(in).trim().length() > 0) ;
                back.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // Wraps the accepted socket in TLS. The false leaves the plain socket to be closed
                // by the try block.
                SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(c, host, 443, false);
                // Server mode, because the client opens the handshake.
                tunnel.setUseClientMode(false);
                in = tunnel.getInputStream();
                back = tunnel.getOutputStream();
                line = readLine(in).replaceFirst(" /", " https://" + host + "/");
            } else {
                line = line.replaceFirst("^(\\S+ http://[^/ ]+) ", "$1/ ");
            }
            OutputStream up = server.getOutputStream();
            // readLine drops only '\n' and keeps '\r', so appending "\n" restores the CRLF ending.
            up.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream request = in;
            // The request body is copied up on its own thread while this thread copies the reply
            // back, so a reply can start before the body ends.
            new Thread(() -> pipe(request, up)).start();
            pipe(server.getInputStream(), back);
        } catch (Exception ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the line is consumed; the rest of the stream is
        // piped or carries the TLS handshake.
        for (int b; (b = in.read()) != -1 && b != '\n'; ) line.write(b);
        return line.toString("ISO-8859-1");
    }

    private static void pipe(InputStream in, OutputStream out) {
        try {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** The stats, heartbeat, close, config, HTTP-DNS and edge services, as they answer. */
    private void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost(), path = uri.getPath(), query = uri.getRawQuery();
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + uri + " " + body);
        }
        // The "url" query value, URL-decoded; null when the query doesn't start with "url=".
        String url = query != null && query.startsWith("url=") ? URLDecoder.decode(query.substring(4), "UTF-8") : null;
        String reply;
        // While down, every path gets an empty 503.
        if (down) {
            reply = null;
        } else if (path.startsWith("/sdkstats/report/type=2")) {
            // A stats report is answered with interval 20 when the body has real_v_fps and with 10
            // otherwise, along with the current time and action 0.
            reply = "{\"time\":" + System.currentTimeMillis() + ",\"action\":0,\"interval\":"
                    + (JSON.parseObject(body).getString("real_v_fps") != null ? 20 : 10) + "}";
        } else if (path.startsWith("/sdkstats/report/type=1")) {
            String push = JSON.parseObject(body).getString("push_url");
            // A heartbeat gets action 1 once its push_url has been closed, else 0, always with
            // interval 15.
            reply = "{\"time\":" + System.currentTimeMillis() + ",\"action\":" + (closedChannels.contains(push) ? 1 : 0) + ",\"interval\":15}";
        } else if (path.equals("/closechannel")) {
            closedChannels.add(url);
            reply = "{\"code\":200}";
        } else if (path.equals("/httpdns")) {
            // The host of the url parameter comes back as host_pushurl, along with nine QoS values
            // that the config test expects in order.
            reply = "{\"ip_center_schedule\":true,\"host_pushurl\":\"" + URI.create(url).getHost() + "\",\"android_filter\":false,"
                    + "\"qos_adjust_interval\":5,\"qos_adjust_threshold1\":10,\"qos_adjust_step1\":1,\"qos_adjust_threshold2\":20,"
                    + "\"qos_adjust_step2\":2,\"qos_adjust_threshold3\":30,\"qos_adjust_step3\":3,\"qos_adjust_threshold4\":40,\"qos_type\":1}";
        } else if (host.equals("sdkoptedge.chinanetcenter.com")) {
            String ws = ex.getRequestHeaders().getFirst("WS_URL");
            reply = ws.replace(URI.create(ws).getHost(), "127.0.0.1") + "\n";
        } else if (query != null && query.endsWith("&get_url=2")) {
            reply = "rtmp://127.0.0.1" + path + "?" + query.replace("&get_url=2", "") + "&wsiphost=ipdb&wsHost=" + host + "&get_url=2";
        } else {
            reply = null;
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows; a null reply becomes 503.
        ex.sendResponseHeaders(reply == null ? 503 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    public void statsReportSendsTheJoinedSamplesAndTakesTheServersInterval() {
        StatsReporter stats = new StatsReporter();
        stats.setMediaCapture(capture);
        stats.setSessionInfo("1.0", "rtmp://p1.live.net/live/room1", "isp", "dev1", "wifi", "s1", true);
        // Starts from 10, so the server's 20 shows up as a change of interval.
        StatsReporter.lastInterval = 10;
        send(stats, new int[]{20, 19, 21});
        // Drops "POST " and the URI: the body starts after the first space found from index 5.
        JSONObject sent = JSON.parseObject(requests.get(0).substring(requests.get(0).indexOf(' ', 5) + 1));
        assertTrue(requests.get(0).startsWith("POST https://stats.live.example/sdkstats/report/type=2?version=1 "));
        // The fps array is joined with ", ".
        assertEquals("20, 19, 21", sent.getString("real_v_fps"));
        assertEquals("7, 7", sent.getString("phone_power"));
        assertEquals("rtmp://p1.live.net/live/room1", sent.getString("push_url"));
        assertEquals("true", sent.getString("hardware"));
        // The interval callback comes before the success callback.
        assertEquals(Arrays.asList("interval 20", "statsDone true"), calls);
        assertEquals(20, StatsReporter.reportInterval);
        assertTrue(StatsReporter.serverTime > 0);
        // With these fps values no request goes out, and the third callback reports that nothing
        // was sent.
        send(stats, new int[]{5, 0, 0, 5});
        assertEquals("no video: nothing sent", 1, requests.size());
        assertEquals("statsDone false", calls.get(2));
    }

    @Test
    public void heartbeatAndChannelCloseTellTheServerWhichStopsTheStream() {
        HeartbeatReporter heartbeat = new HeartbeatReporter();
        heartbeat.setMediaCapture(capture);
        heartbeat.setPushUrl("rtmp://p1.live.net/live/room1?wsSecret=abc");
        // Starts from 10, so the server's 15 is reported as a new interval.
        HeartbeatReporter.lastInterval = 10;
        heartbeat.sendHeartbeat();
        assertEquals("POST https://sdkstats.example/sdkstats/report/type=1?version=1 {\"push_url\":\"rtmp://p1.live.net/live/room1?wsSecret=abc\"}",
                requests.get(0));
        ChannelCloseReporter close = new ChannelCloseReporter();
        close.setMediaCapture(capture);
        close.reportChannelClose("rtmp://p1.live.net/live/room1?wsSecret=abc");
        // Channel close is a plain HTTP GET with the push URL form-encoded into the url parameter.
        assertEquals("GET http://sdkstats.example/closechannel?url=rtmp%3A%2F%2Fp1.live.net%2Flive%2Froom1%3FwsSecret%3Dabc ", requests.get(1));
        heartbeat.sendHeartbeat();
        // After the close, the next heartbeat is answered with action 1, so serverStop is called
        // before heartbeatDone.
        assertEquals(Arrays.asList("interval 15", "heartbeatDone", "closeDone", "serverStop", "heartbeatDone"), calls);
    }

    @Test
    public void serverConfigAndHttpDnsGiveQosAndTheEdgeUrl() {
        ServerConfigFetcher config = new ServerConfigFetcher();
        config.setMediaCapture(capture);
        config.fetchServerConfig("rtmp://p1.live.net/live/room1");
        HttpDnsResolver dns = new HttpDnsResolver();
        dns.setMediaCapture(capture);
        dns.requestNewUrl("rtmp://p1.live.net/live/room1?wsSecret=abc");
        dns.resolveUrl("rtmp://p1.live.net/live/room1?wsSecret=abc&wsTime=123");
        // The config fetch gives the QoS callback; requestNewUrl and resolveUrl each give one URL
        // callback.
        assertEquals(Arrays.asList("qos true [5, 10, 1, 20, 2, 30, 3, 40, 1]",
                "url rtmp://127.0.0.1/live/room1?wsSecret=abc",
                "url rtmp://127.0.0.1/live/room1?wsSecret=abc&wsTime=123&wsiphost=ipdb&wsHost=p1.live.net"), calls);
        assertEquals("GET http://sdkstats.example/httpdns?url=rtmp%3A%2F%2Fp1.live.net%2Flive%2Froom1 ", requests.get(0));
        // requests.get(1) is requestNewUrl's edge call; this third request is resolveUrl's POST
        // with get_url=2 added.
        assertEquals("POST http://pn1.live.net/live/room1?wsSecret=abc&wsTime=123&get_url=2 {}", requests.get(2));
    }

    @Test
    public void aServiceThatFailsIsReportedByEachReporter() {
        down = true;
        StatsReporter stats = new StatsReporter();
        stats.setMediaCapture(capture);
        send(stats, new int[]{20, 19, 21});
        HeartbeatReporter heartbeat = new HeartbeatReporter();
        heartbeat.setMediaCapture(capture);
        heartbeat.sendHeartbeat();
        ChannelCloseReporter close = new ChannelCloseReporter();
        close.setMediaCapture(capture);
        close.reportChannelClose("rtmp://p1.live.net/live/room1");
        ServerConfigFetcher config = new ServerConfigFetcher();
        config.setMediaCapture(capture);
        config.fetchServerConfig("rtmp://p1.live.net/live/room1");
        HttpDnsResolver dns = new HttpDnsResolver();
        dns.setMediaCapture(capture);
        dns.requestNewUrl("rtmp://p1.live.net/live/room1");
        dns.resolveUrl("rtmp://p1.live.net/live/room1?wsSecret=abc");
        // Every request still reaches the server, so each failure comes from the 503 reply, not
        // from a refused connection.
        assertEquals(6, requests.size());
        // Each reporter reports its own failure, and both HTTP-DNS calls report dnsFailed.
        assertEquals(Arrays.asList("statsFailed", "heartbeatFailed", "closeFailed", "configFailed", "dnsFailed", "dnsFailed"), calls);
    }

    private static void send(StatsReporter stats, int[] fps) {
        // Only the fps array varies between calls; every other series is fixed, and several
        // parameters share the same two-element array.
        int[] seven = {7, 7};
        stats.sendStats(new long[]{1, 2, 3}, "640x480", "640x480", fps, seven, seven, seven, seven, seven,
                new long[]{33, 34}, seven, seven, seven, seven, seven, seven, seven, seven, seven, new int[]{7});
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until end of stream, so the whole request body is taken before serve replies.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
