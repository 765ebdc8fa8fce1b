/*
 * Runs a local SOCKS5 listener and carries up to 48 browser connections over a single TCP tunnel
 * to the remote host, all in one selector loop on the thread that calls run. Each accepted
 * connection gets a slot; its greeting and connect request are collected in that slot's buffer,
 * then the connect is forwarded as a framed command and later reads are sent as data frames. Bytes
 * from the tunnel are RC4-decrypted, gathered in serverBuffer, and split into frames that either
 * feed a slot's socket or close it. Codes 221 to 225 are posted to the UI handler for starting,
 * ready, first accept, traffic count and shutdown.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class ProxyServer
        implements Runnable {
    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    static boolean debug = false;
    static boolean traceEnabled = false;
    final Handler uiHandler;
    boolean paused;
    /**
     * Checked only between select passes; tunnel read failures set it, so the loop finishes the
     * current batch of keys and then shuts down.
     */
    boolean stopped;
    /**
     * Last slot handed out; the next free-slot search starts just after it.
     */
    int nextChannel;
    boolean encryptionEnabled;
    final HashMap connections;
    SharedPreferences preferences;
    InetAddress localAddress;
    InetAddress remoteAddress;
    int remotePort;
    String username;
    String statusText;
    /**
     * 259-entry RC4 state: entries 0 to 255 are the permutation, 256 and 257 hold the i and j
     * indices, and 258 is the mode flag; the encrypt and decrypt streams advance independently.
     */
    int encryptState[];
    int decryptState[];
    /**
     * True while a slot belongs to a live local connection; closeChannel also uses it to decide
     * whether the server must be told.
     */
    boolean channelOpen[];
    /**
     * Per-slot buffers holding SOCKS handshake bytes until a complete message has arrived.
     */
    ByteBuffer channelBuffers[];
    /**
     * Socket of each slot, or null when the slot is free.
     */
    SocketChannel localChannels[];
    /**
     * The single tunnel to the remote server that carries the frames of every slot.
     */
    SocketChannel remoteChannel;
    /**
     * One select pass reads at most this many bytes from a socket, which also bounds the length
     * field of a data frame.
     */
    ByteBuffer readBuffer;
    ByteBuffer writeBuffer;
    /**
     * Collects decrypted tunnel bytes until whole frames are present; between reads it is in write
     * mode and its data always starts at array index 0.
     */
    ByteBuffer serverBuffer;
    /**
     * totalBytes at the time of the last 224 message.
     */
    private long reportedBytes;
    private long totalBytes;
    String remoteHost;

    /**
     * Only stores configuration and allocates buffers; no socket is opened until run is called.
     */
    public ProxyServer(Handler handler, SharedPreferences preferences, String host, int port) {
        localAddress = null;
        remoteAddress = null;
        remotePort = 0;
        statusText = null;
        connections = new HashMap();
        nextChannel = 0;
        // 48 slots, matching the modulo in nextFreeChannel and the loops in run and shutdown.
        channelOpen = new boolean[48];
        localChannels = new SocketChannel[48];
        channelBuffers = new ByteBuffer[48];
        encryptionEnabled = true;
        remoteChannel = null;
        readBuffer = ByteBuffer.allocate(4096);
        writeBuffer = ByteBuffer.allocate(8192);
        serverBuffer = ByteBuffer.allocate(32768);
        stopped = false;
        paused = false;
        this.preferences = preferences;
        // Read once here and sent later as the login name when the tunnel opens.
        username = preferences.getString("username", "");
        uiHandler = handler;
        remoteHost = host;
        remotePort = port;
        debug = false;
        totalBytes = 0L;
    }

    /**
     * Scans forward cyclically from the slot after the last one handed out and returns the first
     * slot not marked open; for example, with nextChannel at 47, slot 0 open and slot 1 free, it
     * returns 1. The search stops when it wraps back to the slot it started from, and that slot is
     * not returned, so the result is -1 in that case even if that slot is free.
     */
    private int nextFreeChannel() {
        int nextConnectChannel = nextChannel;
        while (true) {
            nextChannel = (1 + nextChannel) % 48;
            // The second test ends the scan after one full turn, so the loop cannot spin forever
            // when every slot is open.
            if (!channelOpen[nextChannel] || nextChannel == nextConnectChannel) {
                break;
            }
        }
        if (nextChannel == nextConnectChannel) {
            return -1;
        } else {
            return nextChannel;
        }
    }

    /**
     * Used only for debug output; getHostName may do a reverse lookup, and a ProxyChannelAddress
     * also shows its channel id.
     */
    private static String describeAddress(InetSocketAddress paramInetSocketAddress) {
        if (paramInetSocketAddress == null) {
            return null;
        }
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(paramInetSocketAddress.getAddress().getHostName()).append(':').append(paramInetSocketAddress.getPort());
        if ((paramInetSocketAddress instanceof ProxyChannelAddress)) {
            localStringBuilder.append(" [channel id =").append(((ProxyChannelAddress) paramInetSocketAddress).channelId).append(']');
        }
        return localStringBuilder.toString();
    }

    /**
     * Returns null when there is no channel or no socket, so callers print "null" in that case.
     */
    private static String describeChannel(SocketChannel paramSocketChannel) {
        StringBuilder localStringBuilder = new StringBuilder();
        if (paramSocketChannel != null) {
            Socket localSocket = paramSocketChannel.socket();
            if (localSocket != null) {
                localStringBuilder.append(localSocket.getInetAddress().getHostName()).append(':').append(localSocket.getPort());
                return localStringBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Posts an empty message that carries only the status code; the handler processes it on its
     * own thread, not on the proxy thread.
     */
    private void notifyHandler(int paramInt) {
        Message localMessage = uiHandler.obtainMessage();
        localMessage.what = paramInt;
        uiHandler.sendMessage(localMessage);
    }

    private static void log(String paramString1, String paramString2) {
        System.out.println("[" + paramString1 + "]: " + paramString2);
    }

    /**
     * Applies the RC4 keystream in place to the first len bytes, resuming from the i and j saved
     * in the state so that consecutive calls continue one stream. Mode 1 adds the keystream byte
     * and mode 0 subtracts it, so the decrypt side only matches if it processes exactly the same
     * byte sequence in the same order. Example: 0xF0 plus keystream 0x20 is 0x110, stored as 0x10;
     * decrypting gives 0x10 - 0x20 = -16, and the byte cast turns that into 0xF0.
     */
    private static void rc4Transform(int rc4State[], byte data[], int len) {
        int i = rc4State[256];
        int j = rc4State[257];
        int result[] = new int[data.length];
        for (int k = 0; k < len; k++) {
            result[k] = data[k] & 0xff;
            i = 0xff & (i + 1);
            j = (j + rc4State[i]) % 256;
            int l = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = l;
            if (rc4State[258] == 1) {
                data[k] = (byte) ((result[k] + rc4State[(rc4State[i] + rc4State[j]) % 256]) % 256);
            } else {
                // Java's % keeps a negative sign, but the byte cast keeps only the low 8 bits,
                // which restores the original value.
                data[k] = (byte) ((result[k] - rc4State[(rc4State[i] + rc4State[j]) % 256]) % 256);
            }
        }

        // Saving the indices lets the next call continue the keystream instead of restarting it.
        rc4State[256] = i;
        rc4State[257] = j;
    }

    /**
     * RC4 key scheduling over the key's UTF-16 char values, followed by zeroed stream indices and
     * the mode flag. An empty key would throw an ArithmeticException on the modulo; the keys built
     * in run always contain the host name between fixed text.
     */
    private static int[] createRc4State(String key, boolean isEncrypt) {
        int keyLength = key.length();
        int retState[] = new int[259];
        for (int i = 0; i < 256; i++) {
            retState[i] = i;
        }

        int j = 0;
        for (int k = 0; k < 256; k++) {
            j = (j + retState[k] + key.charAt(k % keyLength)) % 256;
            int l = retState[k];
            retState[k] = retState[j];
            retState[j] = l;
        }

        retState[257] = 0;
        retState[256] = 0;
        // 1 selects adding the keystream byte (encrypt) and 0 selects subtracting it (decrypt);
        // rc4Transform reads this flag.
        retState[258] = isEncrypt ? 1 : 0;
        return retState;
    }

    /**
     * Closes a slot's local socket, sends the server a two-byte close frame [4, slot] if the slot
     * was open, and then frees the slot. Because channelOpen is cleared last, a second call for
     * the same slot sends no second close frame; errors while closing or sending are swallowed.
     */
    private void closeChannel(int closeId) {
        try {
            localChannels[closeId].close();
        } catch (Exception ex) {
            // ignore
        }
        // Only slots still marked open notify the server, so a close that the server itself
        // requested is not echoed back once the flag has been cleared.
        if (channelOpen[closeId]) {
            if (debug) {
                System.out.println("[Proxy] Send Channel Close to Server for " + closeId);
            }
            try {
                writeBuffer.clear();
                writeBuffer.put((byte) 4);
                writeBuffer.put((byte) (closeId & 0xff));
                writeBuffer.flip();
                // Every outgoing frame must go through the encrypt stream, in the order it is
                // written; skipping or reordering even one frame leaves the server's stream out of
                // step.
                if (encryptionEnabled) {
                    rc4Transform(encryptState, writeBuffer.array(), writeBuffer.remaining());
                }
                writeFully(remoteChannel, writeBuffer);
            } catch (Exception ex) {
                // ignore
            }
        }
        // Freeing the slot lets nextFreeChannel hand it out again.
        localChannels[closeId] = null;
        channelBuffers[closeId].clear();
        channelOpen[closeId] = false;
    }

    // Closes the browser connections, the tunnel, the server socket and the selector; tells the UI (225)
    private void shutdown(Selector localSelector, ServerSocketChannel serverChannel) {
        // Each close is independent and swallows its own errors, so one failure does not stop the
        // rest.
        for (int k = 0; k < 48; k++) {
            closeQuietly(localChannels[k]);
        }
        closeQuietly(remoteChannel);
        closeQuietly(serverChannel);
        closeQuietly(localSelector);
        notifyHandler(225);
    }

    // A non-blocking channel may take only part of the buffer at a time
    private static void writeFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        // Spins without waiting for the socket to become writable, so a peer that reads slowly
        // holds up the selector thread.
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /**
     * Accepts null, which lets shutdown run after a setup that failed partway.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Opens the listener and the tunnel, sends the login frame and then loops over selector events
     * until it is stopped or fails; it ends with shutdown, except when an address is missing
     * before anything is opened.
     */
    @Override
    public final void run() {
        // set once the first local connection has been accepted
        boolean acceptNotified = false;
        // Posted before any network work, so the UI learns that the server is starting even if
        // setup fails.
        notifyHandler(221);
        Selector localSelector = null;
        ServerSocketChannel serverChannel = null;
        try {
            // Both lookups may block on name resolution.
            localAddress = InetAddress.getLocalHost();
            remoteAddress = InetAddress.getByName(remoteHost);

            // --------------------
            // Check status
            // --------------------
            if (remoteAddress == null || localAddress == null) {
                // Nothing has been opened yet, so the method returns without shutdown and without
                // posting 225.
                return;
            }

            // --------------------
            // Setup local and remote addresses with the proper port
            // --------------------
            ProxyChannelAddress localAddr = new ProxyChannelAddress(this, localAddress, 8080);
            // The tunnel's attachment keeps channel id -1, which the read branch uses to tell
            // tunnel data from browser data.
            ProxyChannelAddress remoteAddr = new ProxyChannelAddress(this, remoteAddress, remotePort);

            // --------------------
            // Open the channel, set it to non-blocking, bind it
            // --------------------
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            // The listener binds port 8080 on the address from getLocalHost; if the port is taken,
            // binding throws and setup ends in shutdown.
            serverChannel.socket().bind(localAddr);

            // --------------------
            // Register it with the selector, for incoming connections
            // --------------------
            localSelector = Selector.open();
            // The listener's attachment is used only to mark it; accept keys are told apart by
            // isAcceptable, not by the attachment.
            serverChannel.register(localSelector, SelectionKey.OP_ACCEPT, localAddr);
            if (debug) {
                System.out.println("[Proxy] listening on port: " + serverChannel.socket().getLocalPort());
            }
            // --------------------
            // Create and register remote channel
            // --------------------
            remoteChannel = SocketChannel.open(remoteAddr);
            // SocketChannel.open with an address connects in blocking mode, so run waits here for
            // the TCP connect before switching the channel to non-blocking.
            remoteChannel.configureBlocking(false);
            remoteChannel.register(localSelector, SelectionKey.OP_READ, remoteAddr);
            // Both states come from the same key string and start at position zero, so they line
            // up with the server's streams only for a freshly opened tunnel.
            encryptState = createRc4State("YOUR_KEY_PREFIX" + remoteHost + "YOUR_KEY_SUFFIX", true);
            decryptState = createRc4State("YOUR_KEY_PREFIX" + remoteHost + "YOUR_KEY_SUFFIX", false);

            // --------------------
            // Send login message server
            // --------------------
            writeBuffer.clear();
            // The login frame is the user name in upper case as US-ASCII followed by byte 1; it is
            // the first data on the encrypt stream.
            writeBuffer.put(username.toUpperCase().getBytes("US-ASCII"));
            writeBuffer.put((byte) 1); // command byte after the user name
            writeBuffer.flip();
            if (encryptionEnabled) {
                rc4Transform(encryptState, writeBuffer.array(), writeBuffer.remaining());
            }
            remoteChannel.write(writeBuffer);
            if (debug) {
                System.out.println("[Proxy] remote: " + describeChannel(remoteChannel));
            }

            // --------------------
            // Initialization of server buffer
            // --------------------
            serverBuffer.clear();
            // Resets every slot and allocates its 260-byte handshake buffer; closeChannel and the
            // accept path rely on these buffers existing.
            for (int k = 0; k < 48; k++) {
                localChannels[k] = null;
                channelBuffers[k] = ByteBuffer.allocate(260);
                channelBuffers[k].clear();
                channelOpen[k] = false;
            }

            // 222 tells the UI that the listener and tunnel are ready; the byte counter restarts
            // for this session.
            notifyHandler(222);
            totalBytes = 0L;
        } catch (Exception ex) {
            // Any setup failure closes whatever was opened so far and posts 225.
            shutdown(localSelector, serverChannel);
            return;
        }

        while (!stopped) {
            try {
                // Blocks until some key is ready, so stopped is only checked again after an event
                // arrives.
                localSelector.select();
                Iterator<SelectionKey> keyIterator = localSelector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    try {
                        // Process the key (selection)
                        SelectionKey key = keyIterator.next();
                        // Keys cancelled by an earlier close in this pass are skipped.
                        if (key.isValid()) {
                            ProxyChannelAddress localAddr;
                            int channelId;
                            // Readable keys are split by the attachment's channel id: -1 means the
                            // tunnel, and anything else is a local slot.
                            if (key.isReadable()) { // channel id -1 marks the remote side
                                localAddr = (ProxyChannelAddress) key.attachment();
                                SocketChannel keyChannel = (SocketChannel) key.channel();
                                // Stays -1 if the first read throws, which later causes the slot
                                // to be closed.
                                int count = -1;

                                try {
                                    // -----------------------
                                    // local request
                                    // -----------------------
                                    if (localAddr.channelId != -1) {
                                        // Reads until read returns 0 (nothing more for now) or -1
                                        // (peer closed); bytes accumulate in readBuffer, and once
                                        // its 4096 bytes are full read returns 0 and the rest
                                        // waits for the next select.
                                        readBuffer.clear();
                                        try {
                                            while (true) {
                                                count = keyChannel.read(readBuffer);
                                                // On end of stream the slot is closed at once; count
                                                // stays negative, so it is closed again after the
                                                // state handling, which sends no second close frame.
                                                if (count < 0) {
                                                    closeChannel(localAddr.channelId);
                                                    if (debug) {
                                                        log("[Proxy]", "Client Closed Channel (" + localAddr.channelId + ") on " + describeAddress(localAddr));
                                                    }
                                                    break;
                                                }
                                                if (count <= 0) {
                                                    break;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            if (debug) {
                                                log("[Proxy]", "Read from channel " + describeAddress(localAddr));
                                            }
                                        }
                                        // Switches readBuffer to read mode so the handshake or
                                        // forwarding code below consumes exactly the bytes just
                                        // read.
                                        readBuffer.flip();
                                        // During the handshake the new bytes are appended to the
                                        // slot buffer and flipped, so the checks below see the
                                        // whole message received so far; more than 260 pending
                                        // bytes throws, and the catch at the end of this block
                                        // closes the slot.
                                        if (localAddr.state == 0 || localAddr.state == 1) {
                                            channelBuffers[localAddr.channelId].put(readBuffer);
                                            channelBuffers[localAddr.channelId].flip();
                                        }

                                        // SOCKS5 greeting (version, method count, methods)
                                        if (((localAddr.state == 0) && (keyChannel != null)) && (channelBuffers[localAddr.channelId].remaining() == 2 + (channelBuffers[localAddr.channelId].array()[1] & 0xff))) {
                                            // Client hello
                                            try {
                                                // Reached when the greeting is complete: its length
                                                // is 2 plus the method count in byte 1, for example
                                                // 05 01 00 is 3 bytes. The reply 05 00 selects no
                                                // authentication.
                                                writeBuffer.clear();
                                                writeBuffer.put((byte) 5);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.flip();
                                                keyChannel.write(writeBuffer);
                                                // Clearing the buffer makes the connect request
                                                // start at index 0, which the length checks below
                                                // depend on.
                                                channelBuffers[localAddr.channelId].clear();
                                                // The connect request is expected next.
                                                localAddr.state = 1;
                                            } catch (Exception ex) {
                                                if (debug) {
                                                    log("[Proxy]", "State 0 " + describeAddress(localAddr));
                                                }
                                            }

                                            // Connect
                                        } else if (((localAddr.state == 1) && (keyChannel != null)) && ((channelBuffers[localAddr.channelId].remaining() >= 5) && (channelBuffers[localAddr.channelId].remaining() == 7 + (channelBuffers[localAddr.channelId].array()[4] & 0xff)))) {
                                            try {
                                                // Forward the connect request to the server
                                                writeBuffer.clear();
                                                // The connect frame is [1, slot] followed by the
                                                // request from byte 4 onward, that is, the name
                                                // length, the name and the two port bytes.
                                                writeBuffer.put((byte) 1); // Connect
                                                writeBuffer.put((byte) (localAddr.channelId & 0xff));
                                                writeBuffer.put(channelBuffers[localAddr.channelId].array(), 4, channelBuffers[localAddr.channelId].remaining() - 4);
                                                writeBuffer.flip();
                                                // The host name without its length byte and port; it
                                                // is used only for debug output.
                                                String url = new String(Arrays.copyOfRange(channelBuffers[localAddr.channelId].array(), 5, channelBuffers[localAddr.channelId].remaining() - 2));
                                                if (debug) {
                                                    System.out.println("[Proxy] url " + url);
                                                }
                                                if (encryptionEnabled) {
                                                    rc4Transform(encryptState, writeBuffer.array(), writeBuffer.remaining());
                                                }
                                                // The connect is forwarded and success is reported
                                                // to the browser right away, without waiting for any
                                                // reply from the server.
                                                writeFully(remoteChannel, writeBuffer);
                                                writeBuffer.clear();
                                                writeBuffer.put((byte) 5);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.put((byte) 1);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.put((byte) 0);
                                                writeBuffer.putShort((short) remoteChannel.socket().getPort());
                                                writeBuffer.flip();
                                                keyChannel.write(writeBuffer);
                                                // From now on every read on this slot is forwarded
                                                // as data.
                                                localAddr.state = 2;
                                            } catch (Exception ex) {
                                                if (debug) {
                                                    log("[Proxy]", "State 1 " + describeAddress(localAddr));
                                                }
                                            }

                                            // Incomplete request: keep the buffered bytes
                                        } else if (localAddr.state != 2) {
                                            if (localAddr.state == 0 || localAddr.state == 1) {
                                                channelBuffers[localAddr.channelId].compact();
                                            }
                                        } else { // Sending data to remote
                                            try {
                                                writeBuffer.clear();
                                                // Data frame layout is [2, slot, 16-bit big-endian
                                                // length, payload]; readBuffer holds at most 4096
                                                // bytes, so the length fits and the frame fits in
                                                // writeBuffer.
                                                writeBuffer.put((byte) 2);
                                                writeBuffer.put((byte) (localAddr.channelId & 0xff));
                                                writeBuffer.putShort((short) readBuffer.remaining());
                                                writeBuffer.put(readBuffer);
                                                writeBuffer.flip();
                                                if (encryptionEnabled) {
                                                    rc4Transform(encryptState, writeBuffer.array(), writeBuffer.remaining());
                                                }
                                                writeFully(remoteChannel, writeBuffer);
                                            } catch (Exception ex) {
                                                if (debug) {
                                                    log("[Proxy]", "State 2 " + describeAddress(localAddr));
                                                }
                                            }
                                        }
                                        // A live channel keeps its slot; end of stream or a failed
                                        // first read falls through to closing it.
                                        if ((keyChannel != null) && (count >= 0)) {
                                            continue;
                                        }
                                        closeChannel(localAddr.channelId);
                                        continue;
                                    }

                                    // -----------------------
                                    // Remote server data
                                    // -----------------------
                                    try {
                                        // Tunnel data: one read per select pass, decrypted and
                                        // then split into frames.
                                        readBuffer.clear();
                                        int remoteReadCount = keyChannel.read(readBuffer);
                                        // End of stream on the tunnel closes it and stops the
                                        // server after this pass; the frame parsing below still
                                        // runs on whatever bytes are already buffered.
                                        if (remoteReadCount < 0) {
                                            if (debug) {
                                                log("[Proxy]", "Server Channel Fault!! " + describeAddress(localAddr));
                                            }
                                            keyChannel.close();
                                            stopped = true;
                                        }
                                        // Zero or negative counts are only logged; nothing new is
                                        // added to the byte counter.
                                        if (remoteReadCount <= 0) {
                                            if (debug) {
                                                log("[Proxy]", "server socket error ! " + describeAddress(localAddr));
                                            }
                                        } else {
                                            totalBytes += remoteReadCount;
                                            // 224 is posted after more than 1 MiB (0x100000 bytes)
                                            // since the last report: with 0 reported, a total of
                                            // 1,048,577 triggers a message and becomes the new
                                            // reported value.
                                            if (totalBytes - 0x100000L > reportedBytes) {
                                                reportedBytes = totalBytes;
                                                Message localMessage2 = uiHandler.obtainMessage();
                                                localMessage2.what = 224;
                                                localMessage2.obj = totalBytes;
                                                uiHandler.sendMessage(localMessage2);
                                            }
                                        }
                                        // Only the newly read bytes are decrypted, in arrival
                                        // order, before they are appended, so the decrypt stream
                                        // stays in step with the server's.
                                        readBuffer.flip();
                                        if (encryptionEnabled) {
                                            rc4Transform(decryptState, readBuffer.array(), readBuffer.remaining());
                                        }
                                        // Appending to a full 32768-byte buffer throws, which the
                                        // catch below turns into stopping the server.
                                        serverBuffer.put(readBuffer);
                                        serverBuffer.flip();
                                        // Each pass handles the frame at array index 0; every
                                        // consumed frame is removed with compact, so the next
                                        // frame also starts at index 0, which is why the header
                                        // can be read straight from array().
                                        while (true) {
                                            boolean valid = false;
                                            int frameChannel = -1;
                                            int command = -1;
                                            int frameLength = 0;
                                            // command and frameChannel stay -1 until at least two
                                            // bytes are present, so no frame branch can match a
                                            // one-byte remainder.
                                            if (serverBuffer.remaining() >= 2) {
                                                command = serverBuffer.array()[0] & 0xff;
                                                frameChannel = serverBuffer.array()[1] & 0xff;
                                            }
                                            // A close frame [4, slot] is two bytes and is handled
                                            // as soon as both have arrived.
                                            if ((serverBuffer.remaining() >= 2) && (command == 4)) {
                                                if (debug) {
                                                    System.out.println("[Proxy] Remote Closed Channel " + frameChannel + " Command " + command);
                                                }
                                                valid = true;
                                                // localAddr here is the tunnel's attachment, so this
                                                // changes the tunnel entry's state, not the slot's.
                                                localAddr.state = 0;
                                                closeChannel(frameChannel);
                                                // If the frame filled the buffer, clear and flip
                                                // leave an empty buffer in read mode; otherwise the
                                                // position moves past the frame, compact shifts the
                                                // rest to index 0, and flip returns to read mode for
                                                // the next pass.
                                                if (serverBuffer.limit() == 2) {
                                                    serverBuffer.clear();
                                                    serverBuffer.flip();
                                                } else {
                                                    serverBuffer.position(2);
                                                    serverBuffer.compact();
                                                    serverBuffer.flip();
                                                }
                                            } else {
                                                if (serverBuffer.remaining() >= 4 && command == 3) {
                                                    // Data frame [3, slot, length high, length low,
                                                    // payload]; the length is read as a signed short, so
                                                    // 0x01 0x2C gives 300 and a 304-byte frame.
                                                    short packetLength = (short) (serverBuffer.array()[2] << 8 | serverBuffer.array()[3] & 0xff);
                                                    // The frame is handled only once the whole payload
                                                    // is buffered; otherwise valid stays false and the
                                                    // partial frame is kept for the next read.
                                                    if (serverBuffer.remaining() >= packetLength + 4 && packetLength != 0) {
                                                        frameLength = 4 + packetLength;
                                                        writeBuffer.clear();
                                                        writeBuffer.put(serverBuffer.array(), 4, packetLength);
                                                        writeBuffer.flip();
                                                        try {
                                                            // A write failure, including a slot that has no
                                                            // socket, closes the slot; the frame is still
                                                            // consumed so parsing can continue.
                                                            writeFully(localChannels[frameChannel], writeBuffer);
                                                        } catch (Exception ex) {
                                                            closeChannel(frameChannel);
                                                            if (debug) {
                                                                log("[Proxy]", "Local Socket " + frameChannel + " Already Closed on Write! " + ex.getMessage());
                                                            }
                                                        }
                                                        valid = true;
                                                        // Same removal of a consumed frame as for the close
                                                        // frame, but using the full header plus payload
                                                        // length.
                                                        if (serverBuffer.limit() == frameLength) {
                                                            serverBuffer.clear();
                                                            serverBuffer.flip();
                                                        } else {
                                                            serverBuffer.position(frameLength);
                                                            serverBuffer.compact();
                                                            serverBuffer.flip();
                                                        }
                                                    } else if (serverBuffer.remaining() >= 4 && packetLength == 0) {
                                                        // A data frame with length 0 closes the slot and
                                                        // consumes its 4 header bytes.
                                                        closeChannel(frameChannel);
                                                        valid = true;
                                                        if (serverBuffer.limit() == 4) {
                                                            serverBuffer.clear();
                                                            serverBuffer.flip();
                                                        } else {
                                                            serverBuffer.position(4);
                                                            serverBuffer.compact();
                                                            serverBuffer.flip();
                                                        }
                                                    }
                                                }
                                                // Parsing stops on an incomplete frame, an
                                                // unrecognised command or fewer than two bytes left;
                                                // compact puts the buffer back into write mode with
                                                // the leftover bytes at index 0, and an empty buffer
                                                // is simply cleared.
                                                if (!valid || serverBuffer.remaining() < 2) {
                                                    if (serverBuffer.remaining() != 0) {
                                                        serverBuffer.compact();
                                                        break;
                                                    }
                                                    serverBuffer.clear();
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // Any failure while handling the tunnel stops the server,
                                        // since the frame and stream positions can no longer be
                                        // trusted.
                                        if (debug) {
                                            log("[Proxy] Server Loop", "exception: " + ex);
                                        }
                                        stopped = true;
                                    }
                                } catch (Exception ex) {
                                    // -----------------------
                                    // Some sort of Socket Error: Log it and clean up
                                    // -----------------------
                                    if (debug) {
                                        // Per-key failures end here; for a local slot the slot is
                                        // closed and the loop moves on to the next key.
                                        log("[Proxy] extreme ", "Socket Error! " + describeAddress(localAddr));
                                        log("[Proxy].loop()", "exception: " + ex);
                                    }
                                    try {
                                        if (localAddr.channelId != -1) {
                                            closeChannel(localAddr.channelId);
                                        }
                                    } catch (Exception ex2) {
                                        if (debug) {
                                            log("[Proxy].loop()2", "exception: " + ex2);
                                        }
                                    }
                                }
                            } else if (key.isAcceptable()) {
                                // 223 is posted only for the first accepted connection.
                                if (!acceptNotified) {
                                    acceptNotified = true;
                                    notifyHandler(223);
                                }
                                // A slot is reserved before accepting, so a connection is never
                                // accepted without a place to put it.
                                channelId = nextFreeChannel();
                                if (channelId == -1) {
                                    if (debug) {
                                        log("Proxy", "Channels Full !");
                                    }
                                    // With every slot busy the thread sleeps one second and leaves
                                    // the connection pending; the accept key is still ready, so
                                    // the next select retries, but all other traffic waits during
                                    // the sleep.
                                    Thread.sleep(1000L);
                                    continue;
                                }

                                try {
                                    // The key's channel is the listening socket that was
                                    // registered for accepts during setup.
                                    ServerSocketChannel serverSocket = (ServerSocketChannel) key.channel();

                                    // Accept the connection
                                    SocketChannel localChannel = serverSocket.accept();

                                    // Configure it to be non-blocking
                                    localAddr = new ProxyChannelAddress(this, localChannel.socket().getInetAddress(), localChannel.socket().getPort(), channelId);
                                    // accept on a non-blocking listener returns null when nothing
                                    // is pending; the resulting exception is caught below, and the
                                    // slot is not marked open.
                                    localChannel.configureBlocking(false);

                                    // The attachment carries the slot id and starts in handshake
                                    // state 0.
                                    localChannel.register(localSelector, SelectionKey.OP_READ, localAddr);

                                    // The slot is marked open only after registration succeeds, so
                                    // a failed accept leaves it free.
                                    localChannels[channelId] = localChannel;
                                    channelBuffers[channelId].clear();
                                    channelOpen[channelId] = true;
                                    if (debug) {
                                        log("[Proxy]", "Accepted Local Connection Channel(" + channelId + ") from " + describeChannel(localChannel));
                                    }
                                } catch (Exception ex) {
                                    if (debug) {
                                        log("[Proxy]", "Accept Local Error (not handled proper)!");
                                    }
                                }
                            }
                        }
                    } finally {
                        // Selected keys must be removed by hand; a key left in the set would be
                        // handled again on the next pass even if it was not ready.
                        keyIterator.remove();
                    }
                }
            } catch (Exception ex) {
                // A failure of select or of the key set ends the loop.
                if (debug) {
                    log("[Proxy].outer loop() fatal", "exception: " + ex);
                }
                break;
            }
        }
        // Reached when the loop ends for any reason: it closes every socket and the selector and
        // posts 225.
        shutdown(localSelector, serverChannel);
    }
}
