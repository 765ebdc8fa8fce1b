package tunnel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote tunnel server that ProxyServer logs in to: listens on loopback,
 * reads the app's login and RC4-encrypted channel frames, connects to each target the app
 * asks for and relays both ways.
 * Usage: TunnelServer PORT HOST (HOST: the host name the app is given, part of the key).
 */
public final class TunnelServer {
    private static final int MAX_FRAME_DATA = 4000;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = "YOUR_KEY_PREFIX" + args[1] + "YOUR_KEY_SUFFIX";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Tunnel server listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket app = server.accept();
            new Thread(() -> serve(app, key)).start();
        }
    }

    /** RC4 keystream, scheduled from the key's chars as the app schedules it. */
    private static final class Rc4 {
        private final int[] state = new int[256];
        private int i;
        private int j;

        Rc4(String key) {
            for (int k = 0; k < 256; k++) {
                state[k] = k;
            }
            int m = 0;
            for (int k = 0; k < 256; k++) {
                m = (m + state[k] + key.charAt(k % key.length())) % 256;
                swap(k, m);
            }
        }

        private void swap(int a, int b) {
            int t = state[a];
            state[a] = state[b];
            state[b] = t;
        }

        int next() {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;
            swap(i, j);
            return state[(state[i] + state[j]) & 0xff];
        }
    }

    /** One app connection: its channels and the two keystreams. */
    private static final class Connection {
        private final Map<Integer, Socket> targets = new HashMap<>();
        private final DataInputStream in;
        private final OutputStream out;
        private final Rc4 toApp;

        Connection(Socket app, String key) throws IOException {
            InputStream raw = app.getInputStream();
            Rc4 decrypt = new Rc4(key);
            in = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    int b = raw.read();
                    return b < 0 ? b : (b - decrypt.next()) & 0xff;
                }
            });
            out = app.getOutputStream();
            toApp = new Rc4(key);
        }

        /** Sends a frame to the app, unless the channel no longer belongs to target (null: to none). */
        synchronized void send(int command, int channel, byte[] data, int length, Socket target) throws IOException {
            if (targets.get(channel) != target) {
                return;
            }
            if (command == 4) {
                targets.remove(channel);
            }
            byte[] frame = new byte[command == 3 ? 4 + length : 2];
            frame[0] = (byte) command;
            frame[1] = (byte) channel;
            if (command == 3) {
                frame[2] = (byte) (length >> 8);
                frame[3] = (byte) length;
                System.arraycopy(data, 0, frame, 4, length);
            }
            for (int k = 0; k < frame.length; k++) {
                frame[k] = (byte) (frame[k] + toApp.next());
            }
            out.write(frame);
            out.flush();
        }

        synchronized Socket open(int channel, Socket target) {
            return targets.put(channel, target);
        }

        synchronized Socket close(int channel) {
            return targets.remove(channel);
        }
    }

    private static void serve(Socket app, String key) {
        try (app) {
            Connection connection = new Connection(app, key);
            StringBuilder user = new StringBuilder();
            int b;
            while ((b = connection.in.read()) != 1) {
                if (b < 0) {
                    return;
                }
                user.append((char) b);
            }
            System.out.println("Login: " + user);
            while (true) {
                int command = connection.in.read();
                if (command < 0) {
                    return;
                }
                int channel = connection.in.readUnsignedByte();
                if (command == 1) {
                    byte[] host = new byte[connection.in.readUnsignedByte()];
                    connection.in.readFully(host);
                    int port = connection.in.readUnsignedShort();
                    connect(connection, channel, new String(host, StandardCharsets.US_ASCII), port);
                } else if (command == 2) {
                    byte[] data = new byte[connection.in.readUnsignedShort()];
                    connection.in.readFully(data);
                    Socket target;
                    synchronized (connection) {
                        target = connection.targets.get(channel);
                    }
                    if (target != null) {
                        try {
                            target.getOutputStream().write(data);
                        } catch (IOException ex) {
                            closeQuietly(target);
                        }
                    }
                } else if (command == 4) {
                    closeQuietly(connection.close(channel));
                } else {
                    System.out.println("Unknown command " + command + ", closing the connection");
                    return;
                }
            }
        } catch (IOException ex) {
            System.out.println("App connection ended: " + ex);
        }
    }

    private static void connect(Connection connection, int channel, String host, int port) throws IOException {
        System.out.println("Channel " + channel + ": connect " + host + ":" + port);
        Socket target;
        try {
            target = new Socket(host, port);
        } catch (IOException ex) {
            closeQuietly(connection.close(channel));
            connection.send(4, channel, null, 0, null);
            return;
        }
        closeQuietly(connection.open(channel, target));
        new Thread(() -> relay(connection, channel, target)).start();
    }

    /** Target to app: data frames, then a close frame when the target ends. */
    private static void relay(Connection connection, int channel, Socket target) {
        byte[] buffer = new byte[MAX_FRAME_DATA];
        try (target) {
            InputStream in = target.getInputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                connection.send(3, channel, buffer, n, target);
            }
        } catch (IOException ex) {
            // the target or the app closed: the close frame below tells the app
        }
        try {
            connection.send(4, channel, null, 0, target);
        } catch (IOException ex) {
            // the app connection is gone
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }
}
