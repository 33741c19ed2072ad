package discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the devices on a LAN that answer a WS-Discovery probe (what the app's LAN search
 * sends to 239.255.255.250:3702). It listens on a UDP port of 127.0.0.1; every device it holds
 * answers each probe with a ProbeMatches envelope, as a DVR (namespace http://i-dvr.net, prefix i)
 * or an ONVIF camera (namespace http://www.onvif.org/ver10/network/wsdl, prefix dn) does, its
 * XAddrs giving the device's address.
 */
public class DiscoveryResponder implements AutoCloseable {
    private static final String DVR_NS = "http://i-dvr.net";
    private static final String ONVIF_NS = "http://www.onvif.org/ver10/network/wsdl";

    private final List<String[]> devices = new ArrayList<>();
    private final DatagramSocket socket;
    private final Thread thread;
    public final List<String> probes = new ArrayList<>();

    public DiscoveryResponder() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "discovery-responder");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A device of the kind ("DVR" or "ONVIF") whose reply gives xaddrs, e.g. http://10.0.0.5:80/.
     */
    public synchronized DiscoveryResponder device(String kind, String xaddrs) {
        devices.add(new String[]{kind, xaddrs});
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[16384];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!probe.contains("Probe"))
                    continue;
                List<String[]> answering;
                synchronized (this) {
                    probes.add(probe);
                    answering = new ArrayList<>(devices);
                }
                for (String[] device : answering) {
                    byte[] reply = reply(device[0], device[1]).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String reply(String kind, String xaddrs) {
        String type = kind.equals("DVR") ? "xmlns:i=\"" + DVR_NS + "\"" : "xmlns:dn=\"" + ONVIF_NS + "\"";
        String types = kind.equals("DVR") ? "i:DVR" : "dn:NetworkVideoTransmitter";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " + type + ">"
                + "<SOAP-ENV:Header><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action></SOAP-ENV:Header>"
                + "<SOAP-ENV:Body><d:ProbeMatches><d:ProbeMatch><d:Types>" + types + "</d:Types>"
                + "<d:XAddrs>" + xaddrs + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>"
                + "</d:ProbeMatch></d:ProbeMatches></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    @Override
    public void close() {
        socket.close();
    }
}
