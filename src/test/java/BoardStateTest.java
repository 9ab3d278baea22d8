import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules, run through GameScreen's own animation step and BoardState's turn step, as the game
 * loop runs them, without a screen. Trumps are suit 3 (card 35); positions are set after the deal.
 */
public class BoardStateTest {

    private BoardState board;
    private Method animate;

    @Before
    public void deal() throws Exception {
        PD.cfg[3] = 2;
        // initTable is private and static, so it is reached by reflection and invoked without a
        // receiver.
        Method init = GameScreen.class.getDeclaredMethod("initTable");
        init.setAccessible(true);
        init.invoke(null);
        animate = GameScreen.class.getDeclaredMethod("updateAnimations");
        animate.setAccessible(true);
        // Fresh arrays for each test, so cards given in one test do not carry into the next.
        GameScreen.handCards = new int[36];
        GameScreen.cardPlayable = new boolean[36];
        GameScreen.cardState = new int[36];
        GameScreen.handCounts = new int[4];
        // GameScreen and the test share this board, so the animation step and the turn step work
        // on the same state.
        board = GameScreen.board = new BoardState(null);
    }

    @After
    public void unlink() {
        // The link test sets linkReady; clearing it keeps later tests off the link.
        Main.linkReady = false;
    }

    /** Runs game loop frames until the condition holds. */
    private void run(java.util.concurrent.Callable<Boolean> until) throws Exception {
        // The 3000-frame cap makes a rule that never reaches the condition fail at the assert
        // instead of hanging.
        for (int frame = 0; frame < 3000 && !until.call(); frame++) {
            animate.invoke(null);
            // Same order as the game loop: a pause counts down first, and the turn step runs only
            // when no animation is busy.
            if (GameScreen.pauseTicks > 0) {
                GameScreen.pauseTicks--;
            } else if (!GameScreen.busy) {
                board.updateState();
            }
        }
        assertTrue(until.call());
    }

    /** Deals a game and sets every dealt card aside, so a test can hand out its own. */
    private void start(int gameType, int players, int first) throws Exception {
        board.reset(gameType, players, first);
        run(() -> board.screenState == 1);
        // Card 35 keeps its place; it is the card that gives the trump suit, forced to 3 below.
        for (int c = 0; c < 35; c++) {
            if (board.cardLocation[c] < 4) {
                board.cardLocation[c] = 6;
            }
        }
        // Restarts the on-screen hand, so give fills handCards from index 0.
        GameScreen.handSize = 0;
        board.cardSuit[35] = 3;
    }

    private int give(int card, int player, int rank, int suit) {
        board.cardLocation[card] = player;
        board.cardRank[card] = rank;
        board.cardSuit[card] = suit;
        if (player == 0) {
            GameScreen.handCards[GameScreen.handSize++] = card;
        }
        return card;
    }

    /**
     * As the tests use them, even slots hold attacks and the odd slot after each holds its cover.
     */
    private void table(int slot, int card, int rank, int suit) {
        give(card, 5, rank, suit);
        board.tableSlots[slot] = card;
    }

    /**
     * Action as the tests use it: 1 attack or throw in, 2 cover, 3 throw in while the defender
     * takes.
     */
    private boolean[] playable(int action, int... cards) {
        GameScreen.pendingAction = action;
        board.refreshCards();
        boolean[] result = new boolean[cards.length];
        for (int i = 0; i < cards.length; i++) {
            result[i] = GameScreen.cardPlayable[cards[i]];
        }
        return result;
    }

    @Test
    public void coverWithAHigherCardOfTheSuitOrATrump() throws Exception {
        start(0, 2, 1);
        table(0, 20, 2, 0);
        int higher = give(0, 0, 3, 0), lower = give(1, 0, 1, 0), trump = give(2, 0, 0, 3), other = give(3, 0, 8, 1);
        // Rank 3 beats rank 2 of the same suit and any trump beats a plain suit; rank 1 and
        // another suit do not.
        assertArrayEquals(new boolean[] { true, false, true, false }, playable(2, higher, lower, trump, other));
        // a trump attack: only a higher trump
        table(0, 20, 4, 3);
        int highTrump = give(4, 0, 5, 3);
        assertArrayEquals(new boolean[] { false, true, false }, playable(2, trump, highTrump, other));
    }

    @Test
    public void throwInOnlyTheTableRanksUpToSixAndTheDefendersCards() throws Exception {
        start(0, 2, 0);
        int six = give(0, 0, 0, 0), seven = give(1, 0, 1, 1);
        for (int c = 10; c < 13; c++) {
            give(c, 1, 8, 2);
        }
        // empty table: any card leads
        assertArrayEquals(new boolean[] { true, true }, playable(1, six, seven));
        table(0, 20, 0, 1);
        table(1, 21, 5, 1);
        // Only the six matches a rank on the table (0 or 5); the seven's rank 1 does not.
        assertArrayEquals(new boolean[] { true, false }, playable(1, six, seven));
        // the defender takes with three cards and three attacks open: no more
        for (int slot = 2; slot < 8; slot += 2) {
            table(slot, 20 + slot, 0, 2);
        }
        // Three open attacks against a three-card defender is already the most, until a fourth
        // card makes room.
        assertArrayEquals(new boolean[] { false }, playable(3, six));
        give(13, 1, 8, 2);
        assertArrayEquals(new boolean[] { true }, playable(3, six));
        // six attacks at most, all covered
        for (int slot = 3; slot < 12; slot += 2) {
            table(slot - 1, 20 + slot - 1, 0, 3);
            table(slot, 20 + slot, 8, 3);
        }
        assertArrayEquals(new boolean[] { false }, playable(1, six));
    }

    @Test
    public void passOnOnlyInThePassingGameBeforeAnyCoverWhenTheNextHoldsEnough() throws Exception {
        start(1, 2, 1);
        give(10, 1, 8, 2);
        give(11, 1, 8, 2);
        table(0, 20, 2, 0);
        int same = give(0, 0, 2, 1), sameTrump = give(1, 0, 2, 3);
        // Called only to refresh cardState; a trump of the attack's rank is marked apart from a
        // plain card of that rank.
        playable(2, same);
        assertEquals(1, GameScreen.cardState[same]);
        assertEquals(2, GameScreen.cardState[sameTrump]);
        // the next player holds no more cards than the attacks would be
        board.cardLocation[11] = 6;
        assertArrayEquals(new boolean[] { false }, playable(2, same));
        give(11, 1, 8, 2);
        // once an attack is covered
        table(2, 21, 2, 2);
        table(3, 22, 5, 2);
        assertArrayEquals(new boolean[] { false }, playable(2, same));
        board.tableSlots[2] = board.tableSlots[3] = -1;
        // Even with nothing covered, the simple game (type 0) never allows passing on.
        board.gameType = 0;
        assertArrayEquals(new boolean[] { false }, playable(2, same));
    }

    @Test
    public void theComputerCoversCheapestPassesOnAndTakes() throws Exception {
        start(1, 2, 0);
        int attack = give(0, 0, 2, 0);
        give(1, 0, 3, 2);
        give(2, 0, 7, 1);
        // Rank 3 of the attack's suit is the cheapest beater; rank 6 and the trump also beat it.
        int cheapest = give(10, 1, 3, 0);
        give(11, 1, 6, 0);
        give(12, 1, 0, 3);
        GameScreen.playCard(0, 0, attack);
        run(() -> board.tableSlots[1] != -1);
        assertEquals(cheapest, board.tableSlots[1]);

        // a card of the attack's rank: the attack is passed on to the player
        deal();
        start(1, 2, 0);
        attack = give(0, 0, 2, 0);
        give(1, 0, 7, 2);
        give(2, 0, 7, 1);
        int same = give(10, 1, 2, 1);
        give(11, 1, 6, 0);
        GameScreen.playCard(0, 0, attack);
        run(() -> board.tableSlots[2] != -1);
        assertEquals(same, board.tableSlots[2]);
        assertEquals(0, board.currentPlayer);

        // nothing that beats: the computer takes, and the player may throw in
        deal();
        start(0, 2, 0);
        attack = give(0, 0, 8, 0);
        int more = give(1, 0, 8, 1);
        give(10, 1, 1, 2);
        give(11, 1, 2, 2);
        GameScreen.playCard(0, 0, attack);
        run(() -> GameScreen.pendingAction == 3);
        assertTrue(GameScreen.cardPlayable[more]);
    }

    @Test
    public void refillGoesToTheAttackerFirstAndTheDefenderLast() throws Exception {
        start(0, 3, 0);
        int attack = give(0, 0, 0, 0);
        for (int c = 1; c < 6; c++) {
            give(c, 0, 8, c % 3);
        }
        give(10, 1, 1, 2);
        give(11, 1, 2, 2);
        give(20, 2, 0, 1);
        for (int c = 21; c < 26; c++) {
            give(c, 2, 7, c % 3);
        }
        GameScreen.playCard(0, 0, attack);
        // player 1 takes, player 2 throws in, then the hands are filled
        run(() -> GameScreen.countFlying(-1) < Layout.flySlots[2]);
        // Player 0 played one card and player 2 threw in one, so each needs one; player 1 took two
        // onto two in hand and needs two, last.
        assertArrayEquals(new int[] { 0, 2, 1, 1 }, GameScreen.flyPlayer);
    }

    private void endWith(int players, int... hands) throws Exception {
        start(0, players, 0);
        for (int p = 0; p < hands.length; p++) {
            for (int n = 0; n < hands[p]; n++) {
                give(p * 6 + n, p, n, p % 3);
            }
        }
        // Phase 0 and screen state 0 make the single turn step below judge the end of the game.
        GameScreen.phase = 0;
        board.screenState = 0;
        board.updateState();
    }

    @Test
    public void theLastWithCardsIsTheFoolAndTheLastCardsGoingAtOnceDraw() throws Exception {
        endWith(2, 0, 2);
        // Screen states: 7 a win for the player, 8 a loss, 9 a draw, the counts GameTest keeps as
        // wins.
        assertEquals(7, board.screenState);
        assertArrayEquals(new int[] { 2, 1, -1, -1 }, board.playerChoices);
        deal();
        endWith(2, 1, 0);
        assertEquals(8, board.screenState);
        deal();
        endWith(2, 0, 0);
        assertEquals(9, board.screenState);
        assertArrayEquals(new int[] { 3, 3, -1, -1 }, board.playerChoices);
        // three players: the player is out, the other two play on
        deal();
        // One player out of three ends nothing; the game goes on for the other two.
        endWith(3, 0, 1, 1);
        assertEquals(1, board.screenState);
        assertTrue(board.gameOver[0]);
        assertArrayEquals(new int[] { 0, 0, 1, -1 }, board.playerChoices);
    }

    @Test
    public void theJoinerTakesTheHostsDealAndPlaysItsLastMoveBeforeTheLinkCountsAsGone() throws Exception {
        Main.linkReady = Main.linkAvailable = true;
        SaveStore.hosting = false;
        Field connected = SaveStore.class.getDeclaredField("connected"), queue = SaveStore.class.getDeclaredField("packets");
        connected.setAccessible(true);
        queue.setAccessible(true);
        connected.set(null, true);
        Vector packets = (Vector) queue.get(null);
        // the host's mode and deal as it sends them; no trump among the twelve dealt cards
        packets.addElement(new byte[] { 9, 1, 0 });
        for (int i = 0; i < 36; i++) {
            packets.addElement(new byte[] { 8, (byte) i, (byte) (35 - i) });
        }
        // As joiner the board takes the mode from the host's packet, which is why gameType is 1
        // here.
        board.reset(0, 2, -1);
        assertEquals(1, board.gameType);
        run(() -> board.screenState == 1);
        // the host got the first card and attacks first; the board waits for its move
        assertEquals(0, board.cardLocation[1]);
        // A turn step with no move queued leaves the link standing.
        board.updateState();
        assertTrue(Main.linkAvailable);
        packets.addElement(new byte[] { 1, 0, 0 });
        // The move queued before the delete is still played before the link counts as gone.
        SaveStore.delete();
        run(() -> GameScreen.pendingAction == 2);
        assertEquals(0, board.tableSlots[0]);
        assertFalse(Main.linkAvailable);
    }
}
