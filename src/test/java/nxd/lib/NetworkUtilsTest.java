package nxd.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;
import nxd.LocalNamed;
import org.junit.jupiter.api.Test;

class NetworkUtilsTest {

    @Test
    void addressChecksAndConversions() {
        assertTrue(NetworkUtils.isIpv4("10.0.0.1"));
        assertFalse(NetworkUtils.isIpv4("10.0.0"));
        assertTrue(NetworkUtils.isIpv6("2001:db8::1"));
        // An address with a zone index is not accepted.
        assertFalse(NetworkUtils.isIpv6("fe80::1%eth0"));
        assertFalse(NetworkUtils.isIpv6("example.test"));
        assertTrue(NetworkUtils.isDomain("*.example.test"));
        assertFalse(NetworkUtils.isDomain("a..test"));
        // A wildcard is allowed only as the leftmost label.
        assertFalse(NetworkUtils.isDomain("a.*.test"));
        assertFalse(NetworkUtils.isInvalidUrl("http://www.example.test/p?q=1"));
        assertFalse(NetworkUtils.isInvalidUrl("www.example.test:8080"));
        assertTrue(NetworkUtils.isInvalidUrl("not a url"));
        // 10*16777216 + 0*65536 + 1*256 + 1 = 167772417.
        assertEquals(167772417L, NetworkUtils.ipToLong("10.0.1.1"));
        // A malformed address converts to 0 rather than throwing.
        assertEquals(0, NetworkUtils.ipToLong("10.0.x.1"));
        assertEquals("192.168.1.254", NetworkUtils.longToIp(NetworkUtils.ipToLong("192.168.1.254")));
        assertTrue(NetworkUtils.isLocalhost("127.0.0.1:80"));
        assertTrue(NetworkUtils.isPrivateIp("172.20.0.1"));
        assertFalse(NetworkUtils.isPrivateIp("172.32.0.1"));
    }

    @Test
    void httpDnsAndSocketAgainstLocalServers() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = "one\ntwo\nthree\n".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            // Lines are joined with "\n" and the trailing newline is dropped.
            assertEquals("one\ntwo\nthree", NetworkUtils.httpGet(url, 2));
            // This overload returns only the first two of the three lines.
            assertEquals("one\ntwo", NetworkUtils.httpGet(url, 2, 2, "UTF-8", 2));
        } finally {
            http.stop(0);
        }
        // Once the server is stopped, a failed request returns null instead of throwing.
        assertNull(NetworkUtils.httpGet(url, 2));

        LocalNamed.start();
        assertEquals("127.0.0.10", NetworkUtils.dnsLookup("www.example.test"));
        assertNull(NetworkUtils.dnsLookup("none.example.test"));

        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    new PrintWriter(s.getOutputStream(), true).println("echo " + line);
                } catch (Exception e) {
                }
            }).start();
            // The server thread accepts once, reads one line and echoes it back with an "echo "
            // prefix.
            assertEquals("echo hi", SocketUtils.sendAndReceive("127.0.0.1", server.getLocalPort(), "hi", 2000));
            assertTrue(NetworkUtils.isLocalPortOpen(server.getLocalPort()));
            // isLocalPortOpen connects without sending, so the second accept receives that probe
            // and reads end of stream.
            try (Socket probe = server.accept()) {
                probe.setSoTimeout(2000);
                assertEquals(-1, probe.getInputStream().read());
            }
        }
        // Nothing listens on port 1; a failed exchange returns an empty string.
        assertEquals("", SocketUtils.sendAndReceive("127.0.0.1", 1, "hi", 500));
    }
}
