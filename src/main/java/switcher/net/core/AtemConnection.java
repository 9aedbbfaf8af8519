package switcher.net.core;

import com.bratavik.atem_mvt.atemMVT;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The switcher client over UDP port 9910. MultiviewActivity's loop parses what receive() leaves in
 * receiveBuffer; the taps send their commands through the methods below.
 */
public class AtemConnection {

    /** True for each remote packet id not received yet in this session. */
    public static boolean[] missingPackets = new boolean[65536];

    public atemMVT app;
    public DatagramSocket socket;
    public InetAddress address;
    public int port = 9910;
    public DatagramPacket packet;
    public byte[] receiveBuffer = new byte[2560];
    public byte[] sendBuffer = new byte[24];
    public int receivedLength, sessionId, remotePacketId, localPacketId, lastInitialPacketId;
    /** 1 while the session stands, 2 when the switcher refused or dropped it. */
    public int connectionState;
    public boolean handshakeDone, initialized;

    public String productName;
    public int[] sourceIds = new int[50];
    public String[] longNames = new String[50];
    public String[] shortNames = new String[50];
    public int programSource, previewSource;
    /** Source index shown in each multiview window: 0 and 1 the big ones, 2 to 9 the small ones. */
    public int[] windowSources = new int[10];
    public int swapProgramPreview;
    /** -1 until the switcher reports its layout. */
    public int layoutIndex = -1;
    public boolean layoutChanged;
    public int transitionStyle;

    public AtemConnection(atemMVT app) {
        this.app = app;
        Arrays.fill(sourceIds, -1);
    }

    /** Opens a new session to the stored address: a new socket, then the hello. */
    public void restart() {
        if (socket != null) socket.close();
        handshakeDone = false;
        initialized = false;
        Arrays.fill(missingPackets, true);
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
            address = InetAddress.getByName(app.settings.ipAddress);
            byte[] hello = new byte[20];
            hello[0] = 0x10;
            hello[1] = 20;
            hello[12] = 1;
            send(hello);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Waits for one packet; false when none came in time. */
    public boolean receive() {
        if (socket == null || socket.isClosed()) restart();
        try {
            while (true) {
                DatagramPacket received = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                socket.receive(received);
                receivedLength = received.getLength();
                sessionId = (receiveBuffer[2] & 0xFF) << 8 | (receiveBuffer[3] & 0xFF);
                remotePacketId = (receiveBuffer[10] & 0xFF) << 8 | (receiveBuffer[11] & 0xFF);
                missingPackets[remotePacketId] = false;
                connectionState = 1;
                if ((receiveBuffer[0] & 0x10) != 0) {
                    // Hello flag: 2 accepts our hello, anything else refuses or drops the session.
                    if (receiveBuffer[12] == 2) {
                        sendAck(0);
                        continue;
                    }
                    connectionState = 2;
                }
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    public void sendAck(int id) {
        byte[] b = new byte[12];
        b[0] = (byte) 0x80;
        b[1] = 12;
        b[2] = highByte(sessionId);
        b[3] = (byte) (sessionId & 0xFF);
        b[4] = highByte(id);
        b[5] = (byte) (id & 0xFF);
        send(b);
    }

    public void setProgram(int window) {
        int id = sourceIds[windowSources[window]];
        sendCommand("CPgI", app.multiviewerIndex, 0, highByte(id), id);
    }

    public void setPreview(int window) {
        int id = sourceIds[windowSources[window]];
        sendCommand("CPvI", app.multiviewerIndex, 0, highByte(id), id);
    }

    public void cut() {
        sendCommand("DCut", app.multiviewerIndex, 0, 0, 0);
    }

    public void autoTransition() {
        sendCommand("DAut", app.multiviewerIndex, 0, 0, 0);
    }

    public void setWindowSource(int multiviewer, int window, int sourceId) {
        sendCommand("CMvI", multiviewer, window, highByte(sourceId), sourceId);
    }

    /** One reliable packet holding one command of four payload bytes. */
    public void sendCommand(String name, int b0, int b1, int b2, int b3) {
        byte[] b = new byte[24];
        b[0] = 8;
        b[1] = 24;
        b[2] = highByte(sessionId);
        b[3] = (byte) (sessionId & 0xFF);
        b[10] = highByte(localPacketId);
        b[11] = (byte) (localPacketId & 0xFF);
        b[13] = 12;
        b[15] = 12;
        for (int i = 0; i < 4; i++) b[16 + i] = (byte) name.charAt(i);
        b[20] = (byte) b0;
        b[21] = (byte) b1;
        b[22] = (byte) b2;
        b[23] = (byte) b3;
        if (send(b)) localPacketId++;
    }

    public boolean send(byte[] b) {
        try {
            socket.send(new DatagramPacket(b, b.length, address, port));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Index of a raw source id, the same for the same id; -1 when all 50 are taken. */
    public int sourceIndex(int rawId) {
        for (int i = 0; i < sourceIds.length; i++) {
            if (sourceIds[i] == rawId) return i;
            if (sourceIds[i] == -1) {
                sourceIds[i] = rawId;
                return i;
            }
        }
        return -1;
    }

    public String windowLabel(int i) {
        String name = longNames[windowSources[i]];
        return name == null ? "" : name;
    }

    public boolean isProgramFirst() {
        return swapProgramPreview == 1;
    }

    /** Long names of the known sources in index order; fills app.positions to match. */
    public List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < app.positions.length; i++) {
            app.positions[i] = -1;
            if (i < longNames.length && longNames[i] != null) {
                app.positions[i] = labels.size();
                labels.add(longNames[i]);
            }
        }
        return labels;
    }

    public byte highByte(int v) {
        return (byte) ((v >> 8) & 0xFF);
    }

    public byte hexToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }
}
