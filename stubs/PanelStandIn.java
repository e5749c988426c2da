/*
 * Stand-in for the alarm panel, a device that cannot be had here. It listens for UDP frames on
 * loopback and does what the panel does with each, printing every frame it takes:
 *   W section   stores the section under its code word (its first two bytes), answers A
 *   R code      answers R and the stored section, or N when it holds no such code
 *   C flag      answers A, the flag and how many sections it holds
 *   S           answers S, so that a search finds it
 *   F n data    firmware chunk n: chunk 0 starts the image; appends data to the image file, answers A n
 * Run: java stubs/PanelStandIn.java [port [firmware-file]]   (defaults 20000, firmware.bin)
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class PanelStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20000;
        String firmwareFile = args.length > 1 ? args[1] : "firmware.bin";
        Map<Integer, byte[]> sections = new HashMap<>();
        OutputStream firmware = null;
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println("Panel stand-in listening on " + socket.getLocalSocketAddress());
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                socket.receive(packet);
                byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
                System.out.println("<- " + (char) frame[0] + " " + HexFormat.of().formatHex(frame, 1, frame.length));
                int word = frame.length > 2 ? ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF) : 0;
                byte[] answer;
                switch (frame[0]) {
                    case 'W':
                        sections.put(word, Arrays.copyOfRange(frame, 1, frame.length));
                        answer = new byte[]{'A'};
                        break;
                    case 'R':
                        byte[] stored = sections.get(word);
                        answer = new byte[stored == null ? 1 : stored.length + 1];
                        answer[0] = (byte) (stored == null ? 'N' : 'R');
                        if (stored != null) {
                            System.arraycopy(stored, 0, answer, 1, stored.length);
                        }
                        break;
                    case 'C':
                        answer = new byte[]{'A', frame[1], (byte) sections.size()};
                        break;
                    case 'S':
                        answer = new byte[]{'S'};
                        break;
                    case 'F':
                        if (word == 0 || firmware == null) {
                            if (firmware != null) {
                                firmware.close();
                            }
                            firmware = new FileOutputStream(firmwareFile);
                        }
                        firmware.write(frame, 3, frame.length - 3);
                        firmware.flush();
                        answer = new byte[]{'A', frame[1], frame[2]};
                        break;
                    default:
                        continue;
                }
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        }
    }
}
