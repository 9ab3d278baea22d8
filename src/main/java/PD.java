import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It loads the config and the saved wins, then hands the screen and the game thread
 * to Main. Pausing sets GameView.suspended, which the menu waits on.
 */
public final class PD extends MIDlet {

    public static PD midlet;
    public static Main main;
    // [0] sound, [1] hand sort, [2] mode, [3] animation speed, [4] players, [5..14] name
    public static byte[] cfg = { 1, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int[] wins = new int[8];
    public static boolean noSettings;
    public static boolean bluetooth;

    protected void startApp() {
        // A second startApp only resumes from a pause; the game thread runs on.
        if (main != null) {
            main.suspended = false;
            return;
        }
        midlet = this;
        byte[] stored = StatsLogger.load("PD.CONFIG");
        noSettings = stored == null;
        if (stored != null) {
            // At most cfg.length bytes are copied, so a shorter saved config keeps the defaults
            // for the rest.
            System.arraycopy(stored, 0, cfg, 0, Math.min(stored.length, cfg.length));
        }
        stored = StatsLogger.load("PD.WINS");
        // A missing or short record ends the read: counters already read keep the saved values,
        // and the rest stay as they were.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
            for (int i = 0; i < wins.length; i++) {
                wins[i] = in.readInt();
            }
        } catch (Exception e) {
            // no wins saved yet
        }
        try {
            // Bluetooth counts as present when the JSR-82 class loads. Catching Throwable covers
            // NoClassDefFoundError as well as ClassNotFoundException.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetooth = true;
        } catch (Throwable e) {
            bluetooth = false;
        }
        main = new Main();
        Display.getDisplay(this).setCurrent(main);
        new Thread(main).start();
    }

    protected void pauseApp() {
        if (main != null) {
            main.suspended = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        Main.music.release();
    }

    /** Saves the eight counters of wins as big-endian ints. */
    public static void saveWins() {
        // Eight ints make a 32-byte record.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        try {
            for (int i = 0; i < wins.length; i++) {
                out.writeInt(wins[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatsLogger.save("PD.WINS", data.toByteArray());
    }
}
