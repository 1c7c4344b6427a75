// Stand-in for the dispatch backend's UDP push-to-talk relay (one room per port): every datagram registers its
// source; every datagram of 72 bytes or more (RTP header + 60-byte device header + audio) is forwarded unchanged
// to every other source seen within the idle time, never back to its sender. Shorter ones (the 60-byte
// keep-alive) only register.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class BackendPttRelay {

    private final String bind;
    private final int port;
    private final long idleMs;
    private final Map<SocketAddress, Long> seen = new LinkedHashMap<>();

    BackendPttRelay(String bind, int port, long idleMs) {
        this.bind = bind;
        this.port = port;
        this.idleMs = idleMs;
    }

    void runQuietly() {
        try {
            run();
        } catch (Exception e) {
            BackendMain.log("PTT relay stopped: " + e);
        }
    }

    void run() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bind), port))) {
            BackendMain.log("PTT relay on udp " + bind + ":" + port);
            byte[] buf = new byte[4096];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                SocketAddress from = in.getSocketAddress();
                long now = System.currentTimeMillis();
                if (seen.put(from, now) == null) {
                    int headerStart = in.getLength() >= 72 ? 12 : 0;
                    int headerLength = Math.min(60, in.getLength() - headerStart);
                    String header = new String(buf, headerStart, headerLength, StandardCharsets.UTF_8);
                    BackendMain.log("PTT relay: new source " + from + " " + header.replaceAll("\\*+$", ""));
                }
                if (in.getLength() < 72) {
                    continue;
                }
                for (Iterator<Map.Entry<SocketAddress, Long>> it = seen.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<SocketAddress, Long> e = it.next();
                    if (now - e.getValue() > idleMs) {
                        it.remove();
                    } else if (!e.getKey().equals(from)) {
                        socket.send(new DatagramPacket(buf, in.getLength(), e.getKey()));
                    }
                }
            }
        }
    }
}
