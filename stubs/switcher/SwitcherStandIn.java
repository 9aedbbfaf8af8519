/*
 * Switcher stand-in, not the device: a plain UDP program that plays the video switcher on
 * 127.0.0.1, port 9910 unless the first argument names another. It keeps real state (named
 * sources, two M/Es, two multiviewers) and answers only from it: a hello gets an accepting hello,
 * the initial state as numbered reliable packets and an empty packet; each command it applies
 * changes the state and sends the changed state back in a new numbered packet. Resend requests
 * are served, acks ignored, and a packet of an unknown session gets a refusing hello.
 * Run: java stubs/switcher/SwitcherStandIn.java [port]
 */
package switcher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitcherStandIn implements Runnable {

    public static final String PRODUCT = "Switcher Stand-in";
    public static final int[] SOURCE_IDS = {0, 1, 2, 3, 4, 5, 6, 1000, 2001, 3010};
    public static final String[] LONG_NAMES = {"Black", "Camera 1", "Camera 2", "Camera 3",
            "Camera 4", "Camera 5", "Camera 6", "Color Bars", "Color 1", "Media Player 1"};
    public static final String[] SHORT_NAMES = {"BLK", "CAM1", "CAM2", "CAM3", "CAM4", "CAM5",
            "CAM6", "BARS", "COL1", "MP1"};

    /** Per M/E. */
    public int[] program = {1, 1}, preview = {2, 2}, style = {0, 0};
    /** Per multiviewer: layout code, program-first flag, source of each of the ten windows. */
    public int[] layout = {12, 12}, swap = {0, 0};
    public int[][] windows = {{2, 1, 1, 2, 3, 4, 5, 6, 1000, 3010}, {2, 1, 1, 2, 3, 4, 0, 1000, 2001, 3010}};

    public DatagramSocket socket;
    public Map<Integer, Session> sessions = new HashMap<>();
    public int nextSessionId = 0x8001;

    public static class Session {
        public int id, port;
        public InetAddress address;
        /** Every packet sent in this session, at the index of its number. */
        public List<byte[]> sent = new ArrayList<>();
    }

    public SwitcherStandIn(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9910;
        System.out.println("Switcher stand-in on 127.0.0.1:" + port);
        new SwitcherStandIn(port).run();
    }

    @Override
    public void run() {
        byte[] b = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(b, b.length);
            try {
                socket.receive(in);
                handle(b, in.getLength(), in.getAddress(), in.getPort());
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    public void handle(byte[] b, int length, InetAddress address, int port) throws IOException {
        int id = (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
        if ((b[0] & 0x10) != 0) {
            Session s = new Session();
            s.id = nextSessionId++;
            s.address = address;
            s.port = port;
            sessions.put(s.id, s);
            s.sent.add(hello(s.id, 2));
            socket.send(new DatagramPacket(s.sent.get(0), 20, address, port));
            sendInitialState(s);
            System.out.println("Session " + Integer.toHexString(s.id) + " opened for " + address);
            return;
        }
        Session s = sessions.get(id);
        if (s == null) {
            socket.send(new DatagramPacket(hello(id, 3), 20, address, port));
            return;
        }
        if ((b[0] & 0x40) != 0) {
            // Bytes 6-7 hold the number before the first packet wanted, byte 8 how many.
            int first = ((b[6] & 0xFF) << 8 | (b[7] & 0xFF)) + 1;
            for (int i = first; i < first + (b[8] & 0xFF) && i < s.sent.size(); i++) {
                socket.send(new DatagramPacket(s.sent.get(i), s.sent.get(i).length, s.address, s.port));
            }
            return;
        }
        if ((b[0] & 0x08) == 0) return;
        int len;
        for (int at = 12; at + 12 <= length; at += len) {
            len = (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
            if (len < 12) break;
            apply(s, new String(b, at + 4, 4, StandardCharsets.US_ASCII), b[at + 8] & 0xFF,
                    b[at + 9] & 0xFF, b[at + 10] & 0xFF, b[at + 11] & 0xFF);
        }
    }

    /** Applies one command of four payload bytes and sends back what it changed. */
    public void apply(Session s, String name, int p0, int p1, int p2, int p3) throws IOException {
        int source = p2 << 8 | p3;
        switch (name) {
            case "CPgI":
                program[p0] = source;
                send(s, input("PrgI", p0, source));
                break;
            case "CPvI":
                preview[p0] = source;
                send(s, input("PrvI", p0, source));
                break;
            case "DCut":
            case "DAut":
                source = program[p0];
                program[p0] = preview[p0];
                preview[p0] = source;
                send(s, input("PrgI", p0, program[p0]), input("PrvI", p0, preview[p0]));
                break;
            case "CMvP":
                if ((p0 & 1) != 0) layout[p1] = p2;
                send(s, command("MvPr", 12, p1, layout[p1], swap[p1], 0));
                break;
            case "CMvI":
                windows[p0][p1] = source;
                send(s, command("MvIn", 12, p0, p1, source >> 8, source));
                break;
            case "CTTp":
                if ((p0 & 1) != 0) style[p1] = p2;
                send(s, command("TrSS", 12, p1, style[p1], 0, 0));
                break;
            default:
                return;
        }
        System.out.println(name + " " + p0 + " " + p1 + " " + p2 + " " + p3 + ": M/E 1 program "
                + nameOf(program[0]) + ", preview " + nameOf(preview[0]) + ", multiviewer 1 layout "
                + layout[0] + ", style " + style[0]);
    }

    public void sendInitialState(Session s) throws IOException {
        send(s, command("_ver", 12, 0, 2, 0, 30));
        send(s, text(command("_pin", 52), 8, PRODUCT));
        for (int i = 0; i < SOURCE_IDS.length; i++) {
            byte[] c = command("InPr", 36, SOURCE_IDS[i] >> 8, SOURCE_IDS[i]);
            send(s, text(text(c, 10, LONG_NAMES[i]), 30, SHORT_NAMES[i]));
        }
        for (int i = 0; i < 2; i++) {
            send(s, command("TrSS", 12, i, style[i], 0, 0));
            send(s, input("PrgI", i, program[i]));
            send(s, input("PrvI", i, preview[i]));
            send(s, command("MvPr", 12, i, layout[i], swap[i], 0));
            for (int w = 2; w < 10; w++) {
                send(s, command("MvIn", 12, i, w, windows[i][w] >> 8, windows[i][w]));
            }
        }
        send(s);
    }

    /** Sends the commands in one new reliable packet, numbered next in the session. */
    public void send(Session s, byte[]... commands) throws IOException {
        int length = 12;
        for (byte[] c : commands) length += c.length;
        byte[] p = new byte[length];
        p[0] = (byte) (0x08 | length >> 8);
        p[1] = (byte) length;
        p[2] = (byte) (s.id >> 8);
        p[3] = (byte) s.id;
        p[10] = (byte) (s.sent.size() >> 8);
        p[11] = (byte) s.sent.size();
        int at = 12;
        for (byte[] c : commands) {
            System.arraycopy(c, 0, p, at, c.length);
            at += c.length;
        }
        s.sent.add(p);
        socket.send(new DatagramPacket(p, length, s.address, s.port));
    }

    public static byte[] hello(int session, int answer) {
        byte[] h = new byte[20];
        h[0] = 0x10;
        h[1] = 20;
        h[2] = (byte) (session >> 8);
        h[3] = (byte) session;
        h[12] = (byte) answer;
        return h;
    }

    /** A command of the given length: length, name, then the payload bytes given. */
    public static byte[] command(String name, int length, int... payload) {
        byte[] c = new byte[length];
        c[1] = (byte) length;
        for (int i = 0; i < 4; i++) c[4 + i] = (byte) name.charAt(i);
        for (int i = 0; i < payload.length; i++) c[8 + i] = (byte) payload[i];
        return c;
    }

    public static byte[] input(String name, int mixEffect, int source) {
        return command(name, 12, mixEffect, 0, source >> 8, source);
    }

    public static byte[] text(byte[] c, int at, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, c, at, t.length);
        return c;
    }

    public static String nameOf(int source) {
        for (int i = 0; i < SOURCE_IDS.length; i++) {
            if (SOURCE_IDS[i] == source) return LONG_NAMES[i];
        }
        return String.valueOf(source);
    }
}
