import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link to the other phone (JSR-82, RFCOMM). The host offers the game as a service,
 * the other phone finds it and connects; then both send GameScreen's three-byte packets, which a
 * reader thread queues for read().
 */
public final class SaveStore implements Runnable {

    /**
     * Both phones must use this id: the host registers it and the joiner searches for it.
     */
    private static final UUID SERVICE = new UUID("4475726b616b47616d65000000000001", false);

    public static boolean hosting;
    private static StreamConnectionNotifier notifier;
    private static StreamConnection connection;
    private static InputStream in;
    private static OutputStream out;
    private static boolean connected;
    private static boolean cancelled;
    private static final Vector packets = new Vector();
    // the link now being made; an older, cancelled attempt leaves the statics alone
    private static SaveStore current;

    /** 2 hosts the game, 1 joins it. */
    public SaveStore(int slot) {
        hosting = slot == 2;
        connected = false;
        cancelled = false;
        packets.removeAllElements();
        // Set before the thread starts, so an older attempt sees it is no longer current.
        current = this;
        new Thread(this).start();
    }

    public void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            if (hosting) {
                // Discoverable so the other phone's search finds it. acceptAndOpen blocks until
                // that phone connects.
                local.setDiscoverable(DiscoveryAgent.GIAC);
                notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=Durak");
                connection = notifier.acceptAndOpen();
            } else {
                // Searches again until connected, cancelled or replaced by a newer SaveStore.
                // selectService gives null when nothing is found.
                while (connection == null && current == this && !cancelled) {
                    try {
                        String url = local.getDiscoveryAgent().selectService(SERVICE, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                        connection = url == null ? null : (StreamConnection) Connector.open(url);
                    } catch (IOException e) {
                        // a service that has just closed; look again
                    }
                    GameView.idle();
                }
            }
            InputStream input = in = connection.openInputStream();
            out = connection.openOutputStream();
            // A cancel during the connect leaves the link unconnected, so the read loop never
            // starts.
            connected = !cancelled;
            byte[] packet = new byte[3];
            while (connected && current == this) {
                // Reads exactly three bytes a packet. End of stream throws and ends the thread.
                for (int n = 0; n < 3; n++) {
                    int b = input.read();
                    if (b < 0) {
                        throw new IOException();
                    }
                    packet[n] = (byte) b;
                }
                // A fresh array each time, as packet is reused.
                packets.addElement(new byte[] { packet[0], packet[1], packet[2] });
            }
        } catch (Exception e) {
            // no radio, cancelled, or the other phone is gone
        }
        // the game counts the link as gone once it needs the other phone (read, BoardState.ask)
        if (current == this) {
            delete();
        }
    }

    /** True once the other phone is connected. */
    public static boolean poll() {
        return connected;
    }

    public static void cancel() {
        cancelled = true;
        delete();
    }

    public static void write(byte[] packet) throws IOException {
        if (!connected) {
            throw new IOException();
        }
        out.write(packet);
        out.flush();
    }

    /**
     * The other phone's next packet, or null when none has come. The link counts as gone once it
     * is closed and its last packet read, as the other phone ends its game no sooner.
     */
    public static byte[] read() {
        // Never blocks.
        if (packets.isEmpty()) {
            if (!connected) {
                Main.linkAvailable = false;
            }
            return null;
        }
        byte[] packet = (byte[]) packets.firstElement();
        packets.removeElementAt(0);
        return packet;
    }

    public static boolean exists() {
        return connected;
    }

    /** Closes the link; its streams too, as the link stays open while a stream is. */
    public static void delete() {
        // connected goes false first, so the reader loop and write stop.
        connected = false;
        try {
            if (in != null) {
                in.close();
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (notifier != null) {
                notifier.close();
            }
        } catch (IOException e) {
        }
        in = null;
        connection = null;
        notifier = null;
    }
}
