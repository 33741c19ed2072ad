package p2p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import dvr.StandInDvr;

/**
 * Stand-in for the P2P relay servers behind both P2P libraries (O2M's PPPP and TUTK's IOTC): a
 * P2P id resolves to the running stand-in DVR whose settings carry it (p2pId), and a port mapping
 * is a real TCP forward from 127.0.0.1:localPort to the device.
 */
public class P2PRelay {
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final Map<Integer, StandInDvr> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Integer, ServerSocket> MAPPINGS = new ConcurrentHashMap<>();

    /** Opens a session to the device with the P2P id: its index, or -1 when none is online. */
    public static int connect(String p2pId) {
        StandInDvr device = StandInDvr.withP2PId(p2pId);
        if (device == null)
            return -1;
        int session = NEXT.getAndIncrement();
        SESSIONS.put(session, device);
        return session;
    }

    public static StandInDvr device(int session) {
        return SESSIONS.get(session);
    }

    /** Forwards 127.0.0.1:localPort to the session's device at remotePort: the mapping's index. */
    public static int map(int session, int localPort, int remotePort) {
        StandInDvr device = SESSIONS.get(session);
        if (device == null)
            return -1;
        ServerSocket local;
        try {
            local = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return -1;
        }
        int index = NEXT.getAndIncrement();
        MAPPINGS.put(index, local);
        StandInDvr.route(localPort, device);
        Thread accept = new Thread(() -> {
            while (!local.isClosed()) {
                try {
                    Socket in = local.accept();
                    Socket out = new Socket(device.host(), remotePort);
                    pipe(in, out);
                    pipe(out, in);
                } catch (IOException e) {
                    return;
                }
            }
        }, "p2p-forward-" + localPort);
        accept.setDaemon(true);
        accept.start();
        return index;
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (IOException ignored) {
            } finally {
                try {
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Ends a port mapping: its local port no longer forwards. */
    public static void unmap(int index) {
        ServerSocket local = MAPPINGS.remove(index);
        if (local == null)
            return;
        StandInDvr.route(local.getLocalPort(), null);
        try {
            local.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean isMapped(int index) {
        return MAPPINGS.containsKey(index);
    }

    public static void disconnect(int session) {
        SESSIONS.remove(session);
    }
}
