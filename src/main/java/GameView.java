import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas. Its key state adds the two soft keys to GameCanvas' bits: bit 13
 * (0x2000) for the left one and bit 14 (0x4000) for the right one.
 */
public class GameView extends GameCanvas {

    public Graphics graphics;
    public boolean suspended = false;
    private int softKeys = 0;
    // Soft keys pressed since the last getKeyStates, so a short press is not lost.
    private int softLatched = 0;

    protected GameView() {
        // false keeps key events coming, which keyPressed needs for the soft keys.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    private static int softBit(int keyCode) {
        return keyCode == -6 ? 0x2000 : keyCode == -7 ? 0x4000 : 0;
    }

    protected void keyPressed(int keyCode) {
        softKeys |= softBit(keyCode);
        softLatched |= softBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        softKeys &= ~softBit(keyCode);
    }

    public int getKeyStates() {
        // A latched press shows in exactly one read, while a held key keeps showing through
        // softKeys.
        int keys = super.getKeyStates() | softKeys | softLatched;
        softLatched = 0;
        return keys;
    }

    /** false: waits until no key is down; true: waits until a key is pressed. */
    public void waitKeys(boolean press) {
        // Each poll calls getKeyStates, so latched soft keys count once and are then cleared.
        while ((getKeyStates() != 0) != press) {
            idle();
        }
    }

    public static void idle() {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            // A missing image ends in a RuntimeException naming it.
            throw new RuntimeException(name);
        }
    }
}
