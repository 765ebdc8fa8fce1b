/*
 * Checks the app's SOCKS5 proxy end to end. A loopback HTTP server supplies pages, TunnelServer
 * runs on a free port as the remote end, and MainActivity, launched with that port in its
 * preferences, connects to it and listens on port 8080. Each fetch does a SOCKS5 handshake on
 * 8080, asks for the web server by host name, posts a request and reads the whole answer.
 * awaitStatus pumps the main looper so that status messages reach the view.
 */
package com.free.vpn.unblock.sites.proxybrowser.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tunnel.TunnelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void servesPagesThroughTheTunnel() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each handler reads the upload first; /echo returns it, /big returns 1,200,000 x
        // characters, and the others return "page " plus the path.
        for (String page : new String[] {"/one", "/two", "/big", "/echo"}) {
            web.createContext(page, exchange -> {
                byte[] upload = exchange.getRequestBody().readAllBytes();
                byte[] body = page.equals("/echo") ? upload
                        : (page.equals("/big") ? "x".repeat(1_200_000) : "page " + page).getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        web.start();
        int tunnelPort;
        // Opening and closing a socket on port 0 picks a port that is free at that moment for the
        // tunnel.
        try (ServerSocket free = new ServerSocket(0)) {
            tunnelPort = free.getLocalPort();
        }
        Thread tunnel = new Thread(() -> {
            try {
                TunnelServer.main(new String[] {String.valueOf(tunnelPort), "localhost"});
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        tunnel.setDaemon(true);
        tunnel.start();
        // Half a second gives the tunnel thread time to bind before the app connects to it.
        Thread.sleep(500);

        TextView status = start(tunnelPort);
        awaitStatus(status, "Connected, listening on port 8080");

        assertTrue(fetch(web.getAddress().getPort(), "/one", "", 0).endsWith("\r\n\r\npage /one"));
        assertTrue(fetch(web.getAddress().getPort(), "/two", "", 0).endsWith("\r\n\r\npage /two"));
        awaitStatus(status, "Browsing");

        // past 1 MiB from the tunnel, the byte count is reported
        assertTrue(fetch(web.getAddress().getPort(), "/big", "", 0).endsWith("\r\n\r\n" + "x".repeat(1_200_000)));
        // The regex accepts seven-digit counts from 1,000,000 to 1,999,999, which the 1.2 MB page
        // falls within.
        awaitStatus(status, "Browsing, 1\\d{6} bytes received");

        // an upload faster than the tunnel takes it, echoed to a reader slower than the tunnel, arrives whole both ways
        String upload = "0123456789".repeat(400_000);
        assertTrue(fetch(web.getAddress().getPort(), "/echo", upload, 3000).endsWith("\r\n\r\n" + upload));
        web.stop(0);
    }

    /** Sets the tunnel settings as a user does, launches the activity and returns its status view. */
    static TextView start(int tunnelPort) {
        // commit writes synchronously, so the activity reads these values as soon as it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", "localhost").putInt("port", tunnelPort).putString("username", "tester").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper each time so that
     * queued handler messages run; expected is a regex, not plain text.
     */
    static void awaitStatus(TextView status, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !status.getText().toString().matches(expected); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status.getText() + " should match " + expected, status.getText().toString().matches(expected));
    }

    /** Posts body to a page of the loopback web server through the app's SOCKS5 port; reads the answer after readDelay ms. */
    private static String fetch(int webPort, String path, String body, long readDelay) throws IOException, InterruptedException {
        try (Socket socket = new Socket(InetAddress.getLocalHost(), 8080)) {
            // A 10-second read timeout makes a stalled tunnel fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication); the reply 5, 0
            // accepts it.
            out.write(new byte[] {5, 1, 0});
            byte[] greeting = new byte[2];
            in.readFully(greeting);
            assertArrayEquals(new byte[] {5, 0}, greeting);
            byte[] host = "localhost".getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain name),
            // then the name's length byte.
            request.write(new byte[] {5, 1, 0, 3, (byte) host.length});
            request.write(host);
            // The port goes in network byte order; for example, 54321 gives 0xD4 then 0x31.
            request.write(new byte[] {(byte) (webPort >> 8), (byte) webPort});
            out.write(request.toByteArray());
            // The reply is read as 10 bytes, the length of a reply with an IPv4 bound address;
            // byte 1 is the status, and 0 means success.
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            // Content-Length uses the string length, which equals the byte count because the body
            // is ASCII.
            out.write(("POST " + path + " HTTP/1.0\r\nHost: localhost\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.US_ASCII));
            // Sleeping before reading lets the echoed data back up in the app and the tunnel.
            Thread.sleep(readDelay);
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
}
