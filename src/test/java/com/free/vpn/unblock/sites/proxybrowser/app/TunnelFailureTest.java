/*
 * Checks that the app shows Stopped and releases port 8080 in two cases: when nothing listens on
 * the tunnel port, and when the tunnel accepts the connection and then closes it. Binding a new
 * ServerSocket to 8080 afterwards throws if the app still holds the port.
 */
package com.free.vpn.unblock.sites.proxybrowser.app;

import static com.free.vpn.unblock.sites.proxybrowser.app.MainActivityTest.awaitStatus;
import static com.free.vpn.unblock.sites.proxybrowser.app.MainActivityTest.start;

import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the tunnel can't be reached or closes, the app shows it and frees port 8080. */
@RunWith(RobolectricTestRunner.class)
public class TunnelFailureTest {
    @Test
    public void stopsWhenTheTunnelIsUnreachable() throws Exception {
        int closedPort;
        // This port was just freed, so the app's connection attempt is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        awaitStatus(start(closedPort), "Stopped");
        new ServerSocket(8080, 50, InetAddress.getLocalHost()).close();
    }

    @Test
    public void stopsWhenTheTunnelCloses() throws Exception {
        try (ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TextView status = start(tunnel.getLocalPort());
            // Closing the accepted socket at the end of this block is what ends the tunnel.
            try (Socket app = tunnel.accept()) {
                awaitStatus(status, "Connected, listening on port 8080");
            }
            awaitStatus(status, "Stopped");
            new ServerSocket(8080, 50, InetAddress.getLocalHost()).close();
        }
    }
}
