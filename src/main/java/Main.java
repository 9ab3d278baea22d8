/*
 * Runs the game thread's loop, one pass per game. Each pass builds the menu, takes its choice and
 * releases the menu; choice 8 ends the loop. Any other choice builds a GameScreen and plays one
 * game, then releases it and clears the link flag. Wins are saved only after a game that ended,
 * and the loop stops on a quit request.
 */
import javax.microedition.lcdui.Image;

/**
 * The game's thread: the menu, then a game, then the menu again, until the player quits.
 */
public final class Main extends GameView implements Runnable {

    public static TextRenderer smallFont;
    public static Image menuBackground;
    public static SoundPlayer music = new SoundPlayer();
    public static SaveStore store;
    public static int linkMode = 0;
    public static boolean linkReady = false;
    public static boolean linkAvailable = false;
    public static boolean quickStart = false;
    public static boolean restartRequested = false;
    public static boolean quitRequested = false;
    public static boolean gameEnded = false;
    public static boolean statsChanged = true;

    public void run() {
        smallFont = new TextRenderer("sfont");
        menuBackground = loadImage("/menuback.png");
        // The last choice is handed back to runMenu on each pass.
        int choice = 1;
        while (true) {
            new MenuHelper();
            choice = MenuHelper.runMenu(choice);
            MenuHelper.release();
            if (choice == 8) {
                break;
            }
            new GameScreen();
            if (choice == 2) {
                linkAvailable = true;
                GameScreen.playGame(1, linkMode, 2);
            } else {
                // PD.cfg[2] 1 gives playGame(1, 1, cfg[4]); 2 gives playGame(2, 0, 2); otherwise
                // the player count comes from cfg[4].
                GameScreen.playGame(PD.cfg[2], PD.cfg[2] == 1 ? 1 : 0, PD.cfg[2] == 2 ? 2 : PD.cfg[4]);
            }
            GameScreen.releaseResources();
            linkReady = false;
            if (gameEnded) {
                PD.saveWins();
                gameEnded = false;
            }
            // The menu is built anew, so its statistics rows are too.
            statsChanged = true;
            if (quitRequested) {
                break;
            }
            // A restart request carries into the next menu pass as quickStart.
            quickStart = restartRequested;
        }
        music.release();
        PD.midlet.notifyDestroyed();
    }

    /** A soft key's label in the bottom corner, left or right. */
    public void drawSoftKey(int[] label, boolean left, int style) {
        // On the right, the label ends at x 126, two pixels in from the 128-pixel screen's edge.
        int x = left ? 2 : 126 - smallFont.width(label);
        // The text's top sits one font height above y 159, so it rests on the bottom row.
        smallFont.draw(graphics, x, 159 - smallFont.height, style, label);
    }
}
