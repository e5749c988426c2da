/*
 * Holds one shared configuration, a node lookup plus panel address and port, and turns the
 * GeneralSection in each node's lookup into UDP frames: a write frame carries the section's bytes,
 * a read frame only its code, and an answer starting with READ is parsed back into the section.
 * Each exchange opens a fresh socket, sends one datagram and waits for one reply, yielding null on
 * timeout or failure. The getDefault overloads set fields on the single instance, so address and
 * port must be given before any send, and the last caller's settings hold for everyone. It also
 * dumps frames to files, broadcasts a search and sends firmware chunk by chunk.
 */
package org.ldautomation.ksenia.communication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.ldautomation.ksenia.section.general.GeneralSection;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * Sends the sections carried by the nodes of a lookup to an alarm panel over UDP, one datagram a
 * frame whose first byte names the operation, and reads them back.
 */
public class ProtocolHelper {

    /**
     * Each constant is the first byte of a frame or answer; they are ASCII letters, so READ is
     * 0x52 and ACK is 0x41.
     */
    public static final byte WRITE = 'W', READ = 'R', NONE = 'N', ACK = 'A', COMMAND = 'C',
            SEARCH = 'S', FIRMWARE = 'F';
    /** The port on which panels listen unless told otherwise. */
    public static final int DEFAULT_PORT = 20000;
    public static final int CHUNK_SIZE = 1024;
    private static final int TIMEOUT = 2000;
    private static final Logger LOG = Logger.getLogger(ProtocolHelper.class.getName());
    private static ProtocolHelper instance;
    private Lookup context = Lookup.EMPTY;
    private boolean flag;
    private InetAddress address;
    private int port = DEFAULT_PORT;

    public static synchronized ProtocolHelper getDefault() {
        if (instance == null) {
            instance = new ProtocolHelper();
        }
        return instance;
    }

    /**
     * Overwrites the shared context and flag even when another caller set them earlier.
     */
    public static synchronized ProtocolHelper getDefault(Lookup context, boolean flag) {
        getDefault().context = context;
        instance.flag = flag;
        return instance;
    }

    public static synchronized ProtocolHelper getDefault(Lookup context, boolean flag, InetAddress address, int port) {
        getDefault(context, flag).address = address;
        instance.port = port;
        return instance;
    }

    public Collection<? extends Node> getAll() {
        return context.lookupAll(Node.class);
    }

    /**
     * Nodes whose lookup has no GeneralSection are skipped; the empty default context gives an
     * empty list, so every loop over it sends nothing.
     */
    private List<GeneralSection> getSections() {
        List<GeneralSection> sections = new ArrayList<GeneralSection>();
        for (Node node : getAll()) {
            GeneralSection section = node.getLookup().lookup(GeneralSection.class);
            if (section != null) {
                sections.add(section);
            }
        }
        return sections;
    }

    /**
     * Layout: WRITE, the code word high byte first, then each subsection's bytes in order; a
     * section with code 0x0800 starts 57 08 00.
     */
    private static byte[] writeFrame(GeneralSection section) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(WRITE);
        section.writeDataToBuffer(frame);
        return frame.toByteArray();
    }

    private static byte[] readFrame(GeneralSection section) {
        return new byte[]{READ, (byte) (section.getCode() >> 8), (byte) section.getCode()};
    }

    /** Sends one frame and waits for the answer; null, logged, when none comes or it fails. */
    private byte[] exchange(byte[] frame) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.send(new DatagramPacket(frame, frame.length, address, port));
            DatagramPacket answer = new DatagramPacket(new byte[65535], 65535);
            socket.receive(answer);
            return Arrays.copyOf(answer.getData(), answer.getLength());
        } catch (SocketTimeoutException ex) {
            LOG.log(Level.WARNING, "Timeout: no answer from {0}:{1}", new Object[]{address, String.valueOf(port)});
        } catch (IOException | IllegalArgumentException ex) {
            // A null address or a port outside 0 to 65535 raises IllegalArgumentException while
            // the packet is built or sent, so those cases also end here and return null.
            LOG.log(Level.WARNING, "Cannot reach " + address + ":" + port, ex);
        }
        return null;
    }

    public void writeToUDP() {
        for (GeneralSection section : getSections()) {
            byte[] answer = exchange(writeFrame(section));
            // Any answer counts as success, whatever its bytes; on null the section is skipped and
            // only the warning from exchange remains.
            if (answer != null) {
                LOG.log(Level.INFO, "Section 0x{0} written", Integer.toHexString(section.getCode()));
            }
        }
    }

    public void readFromUDP() {
        read(false);
    }

    public void debugReadFromUDP() {
        read(true);
    }

    private void read(boolean debug) {
        for (GeneralSection section : getSections()) {
            byte[] answer = exchange(readFrame(section));
            if (answer == null) {
                continue;
            }
            if (debug) {
                LOG.log(Level.INFO, "Answer: {0}", HexFormat.of().formatHex(answer));
            }
            // Only READ as first byte means data; the stream starts after it, so
            // readDataFromBuffer sees the code word, then the subsection values, and fires the
            // change that refreshes the node.
            if (answer[0] == READ) {
                section.readDataFromBuffer(new ByteArrayInputStream(answer, 1, answer.length - 1));
                LOG.log(Level.INFO, "Section 0x{0} read", Integer.toHexString(section.getCode()));
            } else {
                LOG.log(Level.WARNING, "The panel holds no section 0x{0}", Integer.toHexString(section.getCode()));
            }
        }
    }

    /**
     * Frames are written back to back with no length or separator: the same bytes writeToUDP sends
     * one per datagram.
     */
    public void writeToFile(String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            for (GeneralSection section : getSections()) {
                out.write(writeFrame(section));
            }
        }
    }

    public void debugReadToFile(String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            for (GeneralSection section : getSections()) {
                out.write(readFrame(section));
            }
        }
    }

    public void commandToUDP(boolean value) {
        byte[] answer = exchange(new byte[]{COMMAND, (byte) (value ? 1 : 0)});
        if (answer != null) {
            LOG.log(Level.INFO, "Command answer: {0}", HexFormat.of().formatHex(answer));
        }
    }

    /** Sends a search frame to the broadcast address and collects every panel that answers. */
    public List<InetAddress> getAvailableEthernetDevices() {
        List<InetAddress> devices = new ArrayList<InetAddress>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT);
            // The system property can redirect the broadcast to another address; the search always
            // uses DEFAULT_PORT, not the configured port.
            InetAddress broadcast = InetAddress.getByName(System.getProperty("autoupdater.broadcast", "255.255.255.255"));
            socket.send(new DatagramPacket(new byte[]{SEARCH}, 1, broadcast, DEFAULT_PORT));
            // Ends only by exception: each receive restarts the timeout, so the search stops once
            // no answer has come for TIMEOUT ms; a panel that answers twice is listed twice.
            while (true) {
                DatagramPacket answer = new DatagramPacket(new byte[16], 16);
                socket.receive(answer);
                devices.add(answer.getAddress());
                LOG.log(Level.INFO, "Panel found at {0}", answer.getAddress());
            }
        } catch (SocketTimeoutException ex) {
            LOG.log(Level.INFO, "{0} panel(s) found", devices.size());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Search for panels failed", ex);
        }
        return devices;
    }

    /**
     * Sends the image in numbered chunks, each acknowledged by the panel before the next.
     * Returns the bytes sent, or -1 when a chunk got no answer.
     */
    public int firmwareToUDP(byte[] image) {
        // Example: 30000 bytes make chunks 0 to 29, the first 29 of 1024 bytes and the last of
        // 304; an empty image sends nothing and returns 0.
        for (int chunk = 0; chunk * CHUNK_SIZE < image.length; chunk++) {
            int from = chunk * CHUNK_SIZE, to = Math.min(image.length, from + CHUNK_SIZE);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(FIRMWARE);
            frame.write(chunk >> 8);
            frame.write(chunk);
            frame.write(image, from, to - from);
            // Any answer lets the next chunk go; a null stops the loop at once, after the earlier
            // chunks have already been sent.
            if (exchange(frame.toByteArray()) == null) {
                return -1;
            }
        }
        LOG.log(Level.INFO, "Firmware sent: {0} bytes", image.length);
        return image.length;
    }
}
