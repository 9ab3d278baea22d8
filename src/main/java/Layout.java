/**
 * Screen tables for the 128x160 game screen. The three columns of the speed tables are
 * PD.cfg[3]: slow, normal, fast.
 */
public final class Layout {

    // y of the player's hand: resting, raised when playable
    public static final int[] handY = { 118, 112 };
    // frames a card takes to fly
    public static final int[] animFrames = { 12, 8, 4 };
    // cards that may fly from the deck at once
    public static final int[] flySlots = { 1, 2, 4 };
    // pause frames after a card starts flying
    public static final int[] flyPause = { 6, 3, 1 };
    // table slots: attacks in even slots, each cover 4 pixels right and below its attack
    public static final int[][] slotPos = {
        { 4, 40 }, { 8, 44 }, { 26, 40 }, { 30, 44 }, { 48, 40 }, { 52, 44 },
        { 4, 66 }, { 8, 70 }, { 26, 66 }, { 30, 70 }, { 48, 66 }, { 52, 70 } };
    // centre of each player's cards by player count - 1 (3 and 4 players); player 0 is the hand
    public static final int[][][] playerPos = {
        { { 57, 118 }, { 64, 2 }, { 64, 2 }, { 64, 2 } },
        { { 57, 118 }, { 64, 2 }, { 64, 2 }, { 64, 2 } },
        { { 57, 118 }, { 32, 2 }, { 96, 2 }, { 96, 2 } },
        { { 57, 118 }, { 22, 2 }, { 64, 2 }, { 106, 2 } } };
}
