import java.io.File;
import java.util.concurrent.Callable;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator (headless, records on file under the test JVM's user.home) and
 * presses its keys through the emulator's input. One start per JVM.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts on the phone whose records lie in target/NAME; a new phone has none yet. */
    public static void start(String name, boolean newPhone) throws Exception {
        File home = new File("target", name).getAbsoluteFile();
        if (newPhone) {
            delete(home);
        }
        // user.home is set before the emulator thread starts, because the file record store lies
        // under it; a new phone's folder is deleted first.
        System.setProperty("user.home", home.getPath());
        Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
            "--resizableDevice", "128", "160", "--propertiesjad", "durak.jad", "PD" }));
        host.setDaemon(true);
        host.start();
        // Returns after at most 10 s even if PD.main is still null.
        waitFor(() -> PD.main != null, 10000);
    }

    public static void delete(File file) {
        // listFiles is null for a plain file or a missing path, so single files are deleted too
        // and absent ones are passed over.
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** Presses and releases the phone's button of that key code. */
    public static void key(int code) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getKeyCode() == code) {
                input.buttonPressed((J2SEButton) button, '\0');
                // These pauses give the MIDlet time to handle the press and the release apart
                // before the next key.
                Thread.sleep(120);
                input.buttonReleased((J2SEButton) button, '\0');
                Thread.sleep(200);
                return;
            }
        }
        // Codes are the negative constants above; a code with no button fails here instead of
        // being ignored.
        throw new IllegalArgumentException("no button " + code);
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Waits until the condition holds; false after ms. */
    public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // With ms of zero or less the condition is never called and the result is false.
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The colour of a pixel of the screen's back buffer. */
    public static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        // The field is not public, so it is read by reflection.
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) buffer.get(PD.main)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as 0xRRGGBB; for example, 0xff102040 gives
        // 0x102040.
        return rgb[0] & 0xffffff;
    }

    /** Waits until a prompt or the game menu is drawn on the menu background. */
    public static void prompt() throws Exception {
        if (!waitFor(() -> pixel(0, 0) == 0x102040, 10000)) {
            throw new AssertionError("no prompt");
        }
        Thread.sleep(100);
    }

    /** Starts the phone, answers the sound prompt (No) and waits for the main menu. */
    public static void startToMenu(String name) throws Exception {
        start(name, true);
        waitFor(() -> MenuHelper.lr != null, 10000);
        // The start-up screens give no signal when they end; this pause lets them pass before UP,
        // FIRE answers the sound prompt.
        Thread.sleep(4500);
        keys(UP, FIRE);
        inMenu();
    }

    /** Moves down the main menu to an item and opens it. */
    public static void open(int item) throws Exception {
        // This has no timeout: if sm never reaches the item, DOWN keeps being pressed.
        while (MenuHelper.sm != item) {
            key(DOWN);
        }
        key(FIRE);
        Thread.sleep(1500);
    }

    /**
     * Plays the running game to its results as a player would: plays the selected card, takes or
     * says done when none is, closes the beaten-off notice. Returns the result state.
     */
    public static int playToEnd() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        int still = 0;
        String last = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(150);
            BoardState board = GameScreen.board;
            if (board.screenState >= 7) {
                return board.screenState;
            }
            String now = board.screenState + " " + GameScreen.pendingAction + " " + GameScreen.selectedIndex + " "
                + GameScreen.handSize + " " + GameScreen.trickEnding + " " + GameScreen.busy;
            // Acts only after three equal samples in a row, about 450 ms, so no key is sent while
            // the screen is still changing.
            still = now.equals(last) ? still + 1 : 0;
            last = now;
            if (still < 2) {
                continue;
            }
            if (GameScreen.trickEnding && GameScreen.discardMode == 6) {
                key(SOFT_RIGHT);
            } else if (GameScreen.pendingAction != 0 && !GameScreen.busy && board.actionAllowed) {
                // A selected card is played with FIRE; with none selected, SOFT_RIGHT takes or
                // says done.
                key(GameScreen.selectedIndex >= 0 ? FIRE : SOFT_RIGHT);
            }
        }
        // Five minutes passed without a screen state of 7 or more.
        throw new AssertionError("the game did not end");
    }

    /** The main menu is laid out (iy set), slid in (isl[7] 0, or -2 when laid out anew) and takes keys. */
    public static boolean inMenu() throws Exception {
        return waitFor(() -> MenuHelper.isl != null && MenuHelper.sm >= 0 && MenuHelper.isl[7] <= 0 && MenuHelper.iy[1] > 0, 20000);
    }
}
