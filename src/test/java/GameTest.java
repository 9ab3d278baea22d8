import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Games against the computer, started from the menu and played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMenu("game");
    }

    /** Settings: fast animation, hand sorted by suit; then New game, mode 0 (Simple), 3 players. */
    @Test
    public void a_newGameReadsSettingsAndPlaysToTheResults() throws Exception {
        Phone.open(4);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(Phone.inMenu());
        // Copied before the game, to add this game's result and compare.
        int[] wins = PD.wins.clone();
        Phone.open(1);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.handSize == 6, 20000));
        assertEquals(3, GameScreen.board.playerCount);
        // Sized as in BoardStateTest's three-player refill.
        assertEquals(Layout.flySlots[2], GameScreen.flyPlayer.length);
        // by suit, then rank, trumps last
        BoardState board = GameScreen.board;
        for (int i = 1; i < 6; i++) {
            int a = GameScreen.handCards[i - 1], b = GameScreen.handCards[i];
            int trump = board.cardSuit[35];
            // Key: trumps add 100, then suit * 9 + rank; suit 2 rank 4 is 22, below suit 3 rank 0
            // at 27, and every trump is 100 or more. Strict, since no two cards share suit and
            // rank.
            assertTrue((board.cardSuit[a] == trump ? 100 : 0) + board.cardSuit[a] * 9 + board.cardRank[a]
                < (board.cardSuit[b] == trump ? 100 : 0) + board.cardSuit[b] * 9 + board.cardRank[b]);
        }
        int result = Phone.playToEnd();
        assertTrue(board.gameOver[0]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.prompt();
        // Play again? No
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
        // 7 counts as a win, 8 as a loss; a draw changes neither count.
        if (result == 7) {
            wins[0]++;
        } else if (result == 8) {
            wins[1]++;
        }
        assertArrayEquals(wins, PD.wins);
        // the saved game makes Continue show
        assertTrue(MenuHelper.ia[0]);
        // the statistics show the counts, as kept for the next start
        Phone.open(3);
        assertArrayEquals(Main.smallFont.encode("Won: " + wins[0]), MenuHelper.stats[3]);
        assertArrayEquals(Main.smallFont.encode("Lost: " + wins[1]), MenuHelper.stats[4]);
        // The wins record is two ints, written as DataInputStream reads them.
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(StatsLogger.load("PD.WINS")));
        assertEquals(wins[0], saved.readInt());
        assertEquals(wins[1], saved.readInt());
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
    }

    /** New game in the passing mode with 4 players, answered Yes to play again: the next game starts at once. */
    @Test
    public void b_passingGameAndPlayAgain() throws Exception {
        Phone.open(1);
        // the save exists: a new game is asked for first
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1000);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.board.screenState == 1, 20000));
        assertEquals(1, GameScreen.board.gameType);
        assertEquals(4, GameScreen.board.playerCount);
        Phone.playToEnd();
        // Kept to tell the new board from the finished one.
        BoardState played = GameScreen.board;
        Phone.key(Phone.SOFT_RIGHT);
        Phone.prompt();
        // Here DOWN moves the prompt to Yes.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.board != played
            && GameScreen.board.screenState == 1, 20000));
        assertEquals(4, GameScreen.board.playerCount);
    }

    /** The in-game menu: resume, sound, restart after Yes, then back to the main menu. */
    @Test
    public void c_gameMenu() throws Exception {
        // Starts in the game left running by b_.
        Phone.key(Phone.SOFT_LEFT);
        Phone.prompt();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen.board.screenState == 1, 5000));
        int sound = PD.cfg[0];
        Phone.key(Phone.SOFT_LEFT);
        Phone.prompt();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1 - sound, PD.cfg[0]);
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.pixel(0, 0) != 0x102040, 5000);
        // Copied to see that the restart deals anew.
        int[] deal = GameScreen.board.cardRank.clone();
        Phone.key(Phone.SOFT_LEFT);
        Phone.prompt();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // the restart deals anew
        assertTrue(Phone.waitFor(() -> !java.util.Arrays.equals(deal, GameScreen.board.cardRank), 5000));
        assertTrue(Phone.waitFor(() -> GameScreen.board.screenState == 1, 20000));
        Phone.key(Phone.SOFT_LEFT);
        Phone.prompt();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.inMenu());
    }

    /** Continue plays the saved setup; mode 2 (two players, the phone attacks first) is set up and played. */
    @Test
    public void d_continueAndDuel() throws Exception {
        // Continue restores b_'s four-player setup.
        Phone.open(0);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.board.screenState == 1, 20000));
        assertEquals(4, GameScreen.board.playerCount);
        Phone.key(Phone.SOFT_LEFT);
        Phone.prompt();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.inMenu());
        Phone.open(1);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Thread.sleep(1000);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.board.screenState == 1, 20000));
        assertEquals(2, GameScreen.board.playerCount);
        assertEquals(0, GameScreen.board.currentPlayer);
        Phone.playToEnd();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.prompt();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.inMenu());
    }

    /** Quit from the game menu after Yes ends the MIDlet. */
    @Test
    public void e_quitFromTheGame() throws Exception {
        Phone.open(0);
        assertTrue(Phone.waitFor(() -> GameScreen.board != null && GameScreen.board.screenState == 1, 20000));
        Phone.key(Phone.SOFT_LEFT);
        Phone.prompt();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(1000);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        // Quitting clears the board and sets quitRequested.
        assertTrue(Phone.waitFor(() -> GameScreen.board == null && Main.quitRequested, 5000));
        Thread.sleep(1000);
        assertNull(MenuHelper.ilbl);
    }
}
