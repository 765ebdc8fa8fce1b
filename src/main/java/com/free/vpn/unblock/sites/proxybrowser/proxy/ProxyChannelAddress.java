/*
 * Socket address that also records which tunnel slot a connection uses and how far its SOCKS
 * handshake has got. The proxy server attaches one to each selector registration, so a ready key
 * tells which connection it belongs to.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;

final class ProxyChannelAddress
        extends InetSocketAddress {
    /**
     * -1 marks the listener and the tunnel to the remote server; accepted browser connections get
     * a slot index from 0 to 47.
     */
    int channelId = -1;
    int state = 0; // 0: awaiting SOCKS greeting 1: awaiting connect request 2: channel open
    final ProxyServer server;

    public ProxyChannelAddress(ProxyServer server, InetAddress param, int port) {
        super(param, port);
        this.server = server;
    }

    public ProxyChannelAddress(ProxyServer server, InetAddress param, int port, int channelId) {
        super(param, port);
        this.server = server;
        this.channelId = channelId;
    }

    @Override
    public final String toString() {
        return super.toString() + " [channel: " + channelId + "]";
    }
}
