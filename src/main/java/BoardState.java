/** The rules and the computer players (written in the game's issue). */
public final class BoardState {
    public int[] cardLocation = new int[36];
    public int[] cardRank = new int[36];
    public int[] cardSuit = new int[36];
    public int[] tableSlots = new int[12];
    public int trumpOverride = -1;
    public boolean needsRefresh;
    public boolean saveEnabled;
    public int gameType;
    public int playerCount;
    public int currentPlayer;
    public int previousPlayer;
    public int screenState;
    public boolean actionAllowed;
    public int handCount;
    public boolean[] gameOver = new boolean[4];
    public int[] playerChoices = new int[4];

    public BoardState(GameScreen screen) {
    }

    public void reset(int gameType, int playerCount, int firstPlayer) {
        this.gameType = gameType;
        this.playerCount = playerCount;
        for (int i = 0; i < 12; i++) {
            tableSlots[i] = -1;
        }
        screenState = 10;
    }

    public void updateState() {
    }

    public void refreshCards() {
    }

    public void advanceTrick() {
    }

    public int countPlayable(int player) {
        return 0;
    }

    public boolean havePlayable() {
        return true;
    }

    public void clear() {
    }
}
