import java.util.Random;

/**
 * The rules, the computer players and the turn state. Player 0 holds the phone; the others sit
 * after it in turn order. In a Bluetooth game (saveEnabled) player 1 is the other phone, whose
 * moves come over the link. currentPlayer is the defender.
 */
public final class BoardState {

    // cardLocation: 0..3 a player's hand, 4 the deck, 5 the table, 6 beaten off, 7 moving
    private static final int DECK = 4;

    /**
     * Indexed by card 0..35. Card 35's suit is trump unless trumpOverride is set.
     */
    public int[] cardLocation = new int[36];
    public int[] cardRank = new int[36];
    public int[] cardSuit = new int[36];
    /**
     * Slot 2i holds an attack and slot 2i+1 its cover, -1 when empty, so the table holds at most
     * six attacks.
     */
    public int[] tableSlots = new int[12];
    public int trumpOverride = -1;
    public boolean needsRefresh = true;
    public boolean saveEnabled;
    public int gameType;
    public int playerCount;
    public int currentPlayer;
    public int previousPlayer;
    // 0 dealing, 1 a bout, 3 the player passed the attack on, 7 won, 8 lost, 9 draw
    public int screenState;
    public boolean actionAllowed = true;
    // the playable cards of the player's hand
    public int playableCount;
    // gameOver[p]: player p is out; gameOver[0] shows the results
    public boolean[] gameOver = new boolean[4];
    // result rows (opponents 1.., then the player): -1 none, 0 playing, 1 out, 2 fool, 3 draw
    public int[] playerChoices = new int[4];

    private int attacker;
    private int nextAttacker;
    private boolean taking;
    private boolean refillPending;
    // the table's card count when each player last said done
    private int[] doneAt = new int[4];
    private int[] dealTo = new int[36];
    private int dealNext;
    private int dealEnd;
    private final Random random = new Random();

    public BoardState(GameScreen screen) {
    }

    /** A new deal. firstPlayer -1 lets the holder of the lowest trump attack first. */
    public void reset(int gameType, int playerCount, int firstPlayer) {
        this.gameType = gameType;
        this.playerCount = playerCount;
        saveEnabled = Main.linkReady;
        int[] order = new int[36];
        for (int i = 0; i < 36; i++) {
            order[i] = i;
        }
        // The host sends one mode packet and 36 card packets, hence 37 reads. If the link drops,
        // awaitPacket gives null and the cards not yet received keep their unshuffled value.
        if (saveEnabled && !SaveStore.hosting) {
            // the host's mode and deal
            for (int i = 0; i < 37; i++) {
                byte[] packet = awaitPacket();
                if (packet == null) {
                    break;
                } else if (packet[0] == 9) {
                    this.gameType = packet[1];
                } else {
                    order[packet[1]] = packet[2];
                }
            }
        } else {
            // Fisher-Yates shuffle: each i swaps with a random j in 0..i.
            for (int i = 35; i > 0; i--) {
                int j = random.nextInt(i + 1), k = order[i];
                order[i] = order[j];
                order[j] = k;
            }
            // The deal goes out as card index and value, each below 36, so each fits in a byte.
            GameScreen.sendCommand((byte) 9, (byte) gameType, (byte) 0);
            for (int i = 0; i < 36; i++) {
                GameScreen.sendCommand((byte) 8, (byte) i, (byte) order[i]);
            }
        }
        for (int i = 0; i < 36; i++) {
            // 36 cards as 4 suits of 9 ranks: value 23 is rank 5 of suit 2.
            cardRank[i] = order[i] % 9;
            cardSuit[i] = order[i] / 9;
            cardLocation[i] = DECK;
        }
        for (int i = 0; i < 12; i++) {
            tableSlots[i] = -1;
            GameScreen.animCard[i] = -1;
        }
        for (int i = 0; i < Layout.flySlots[PD.cfg[3]]; i++) {
            GameScreen.flyPlayer[i] = -1;
        }
        for (int p = 0; p < 4; p++) {
            GameScreen.handCounts[p] = 0;
            GameScreen.bannerImages[p] = null;
            gameOver[p] = false;
            playerChoices[p] = p < playerCount ? 0 : -1;
            doneAt[p] = -1;
        }
        GameScreen.handSize = 0;
        GameScreen.discardMode = -1;
        GameScreen.discardCount = 0;
        GameScreen.phase = 36;
        GameScreen.trumpSuit = 35;
        GameScreen.pendingAction = 0;
        GameScreen.pendingMode = 0;
        GameScreen.menuIndex = 0;
        GameScreen.selectedIndex = -1;
        // Six cards each, one at a time; the host deals, so the joiner's first card is player 1's.
        int first = saveEnabled && !SaveStore.hosting ? 1 : 0;
        dealNext = 0;
        dealEnd = 6 * playerCount;
        int lowest = -1;
        // with no trump dealt, the host attacks first
        attacker = first;
        // The lowest trump is sought only among the dealEnd cards dealt. dealTo[k] is the player
        // of the k-th deal; with two players on the joiner it runs 1, 0, 1, 0.
        for (int k = 0; k < dealEnd; k++) {
            dealTo[k] = (first + k) % playerCount;
            if (isTrump(k) && (lowest == -1 || cardRank[k] < cardRank[lowest])) {
                lowest = k;
                attacker = dealTo[k];
            }
        }
        if (firstPlayer != -1) {
            attacker = firstPlayer;
        }
        // The defender is the first active player after the attacker.
        currentPlayer = nextActive(attacker);
        previousPlayer = currentPlayer;
        taking = false;
        refillPending = false;
        actionAllowed = true;
        screenState = 0;
    }

    /** Whether anyone was dealt a trump, so that the lowest one can name the first attacker. */
    public boolean havePlayable() {
        for (int k = 0; k < dealEnd; k++) {
            if (isTrump(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts every card in the player's hand, playable or not, so it serves as a hand size.
     */
    public int countPlayable(int player) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            if (cardLocation[i] == player) {
                n++;
            }
        }
        return n;
    }

    /**
     * After this, every method that reads the cards throws NullPointerException.
     */
    public void clear() {
        cardLocation = null;
        cardRank = null;
        cardSuit = null;
        tableSlots = null;
    }

    /**
     * A card of the player landed on the table, or a move settled: the player's prompt ends, so
     * that no key acts on it, and updateState asks anew.
     */
    public void advanceTrick() {
        actionAllowed = true;
        GameScreen.pendingAction = 0;
        GameScreen.menuIndex = 0;
    }

    private boolean isTrump(int card) {
        return cardSuit[card] == (trumpOverride == -1 ? cardSuit[35] : trumpOverride);
    }

    /**
     * Trumps rank above every plain card: plain cards are 0..8, trumps 9..17.
     */
    private int value(int card) {
        return cardRank[card] + (isTrump(card) ? 9 : 0);
    }

    /**
     * A trump on a trump goes through the same-suit branch and is compared by rank.
     */
    private boolean beats(int card, int attack) {
        return cardSuit[card] == cardSuit[attack] ? cardRank[card] > cardRank[attack] : isTrump(card);
    }

    /**
     * Skips players who are out. If all others are out, the player itself comes back.
     */
    private int nextActive(int player) {
        int p = player;
        do {
            p = (p + 1) % playerCount;
        } while (gameOver[p] && p != player);
        return p;
    }

    private int tableCards() {
        int n = 0;
        for (int i = 0; i < 12; i++) {
            if (tableSlots[i] != -1) {
                n++;
            }
        }
        return n;
    }

    private int attacks() {
        int n = 0;
        for (int i = 0; i < 12; i += 2) {
            if (tableSlots[i] != -1) {
                n++;
            }
        }
        return n;
    }

    /** The slot that covers the first uncovered attack, or -1. */
    private int openSlot() {
        for (int i = 0; i < 12; i += 2) {
            if (tableSlots[i] != -1 && tableSlots[i + 1] == -1) {
                return i + 1;
            }
        }
        return -1;
    }

    private int freeAttackSlot() {
        for (int i = 0; i < 12; i += 2) {
            if (tableSlots[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /** At most six attacks, and no more uncovered ones than the defender holds. */
    private boolean mayAdd(int card) {
        int attacks = 0, open = 0;
        boolean rankOnTable = false;
        for (int i = 0; i < 12; i++) {
            if (tableSlots[i] != -1) {
                rankOnTable |= cardRank[tableSlots[i]] == cardRank[card];
                if (i % 2 == 0) {
                    attacks++;
                    if (tableSlots[i + 1] == -1) {
                        open++;
                    }
                }
            }
        }
        // The first attack may be any card; later ones need a rank already on the table. A
        // defender holding two cards with two attacks uncovered takes no more.
        return attacks == 0 || (rankOnTable && attacks < 6 && open < countPlayable(currentPlayer));
    }

    /** Where the defender would pass the attack on: the next player with cards, as GameScreen finds it. */
    private int passTarget() {
        for (int k = 1; k < playerCount; k++) {
            int p = (currentPlayer + k) % playerCount;
            if (countPlayable(p) > 0) {
                return p;
            }
        }
        return -1;
    }

    /** Passing on: gameType 1, nothing covered, the same rank, and the next player holds enough. */
    private boolean mayPass(int card) {
        int target = passTarget(), n = attacks();
        // The target will face one more attack than is on the table, so two attacks need it to
        // hold at least three cards. n < 6 leaves a slot for the passed card.
        return gameType == 1 && n > 0 && n < 6 && tableCards() == n && target != -1
                && cardRank[card] == cardRank[tableSlots[0]] && countPlayable(target) > n;
    }

    /** Marks the playable cards of the player's hand for the pending action and keeps the selection on one. */
    public void refreshCards() {
        int action = GameScreen.pendingAction, open = openSlot();
        playableCount = 0;
        for (int i = 0; i < GameScreen.handSize; i++) {
            int card = GameScreen.handCards[i];
            if (card == -1) {
                continue;
            }
            boolean play = true;
            int state = 0;
            // Action 2 is defending: a card may cover the first open attack, pass, or both. State
            // 1 marks a pass only and 2 both; a card at 3 keeps it while both still hold.
            if (action == 2) {
                boolean cover = open != -1 && beats(card, tableSlots[open - 1]), pass = mayPass(card);
                play = cover || pass;
                state = cover && pass ? (GameScreen.cardState[card] == 3 ? 3 : 2) : pass ? 1 : 0;
            } else if (action != 0) {
                play = mayAdd(card);
            }
            GameScreen.cardPlayable[card] = play;
            GameScreen.cardState[card] = state;
            if (play) {
                playableCount++;
            }
        }
        int sel = GameScreen.selectedIndex;
        // The selection stays if it still points at a playable card. Otherwise it moves to the
        // first playable one, or to -1 when none is playable or no action is pending.
        if (action == 0 || sel < 0 || sel >= GameScreen.handSize || GameScreen.handCards[sel] == -1
                || !GameScreen.cardPlayable[GameScreen.handCards[sel]]) {
            sel = -1;
            for (int i = 0; action != 0 && i < GameScreen.handSize && sel == -1; i++) {
                if (GameScreen.handCards[i] != -1 && GameScreen.cardPlayable[GameScreen.handCards[i]]) {
                    sel = i;
                }
            }
        }
        GameScreen.selectedIndex = sel;
    }

    private boolean moving() {
        for (int i = 0; i < 12; i++) {
            if (GameScreen.animCard[i] != -1) {
                return true;
            }
        }
        // The deck counts as moving until countFlying(-1) reaches the flySlots of the speed
        // setting.
        return GameScreen.discardMode != -1 || GameScreen.countFlying(-1) < Layout.flySlots[PD.cfg[3]];
    }

    /** One step of the game, run when nothing is moving on the screen. */
    public void updateState() {
        if (moving()) {
            return;
        }
        // The refill is planned first and dealt by the next steps, before startBout runs, so
        // startBout counts the refilled hands.
        if (refillPending) {
            planRefill();
            return;
        }
        if (dealNext < dealEnd) {
            // Starts as many cards as countFlying(-1) allows and deals the rest in later steps.
            while (dealNext < dealEnd && GameScreen.countFlying(-1) > 0) {
                GameScreen.startFly(dealTo[dealNext], 36 - GameScreen.phase);
                dealNext++;
            }
            return;
        }
        if (screenState == 0) {
            startBout();
        } else if (screenState == 3) {
            // the player passed the attack on; GameScreen already named the new defender
            attacker = previousPlayer;
            screenState = 1;
        } else {
            bout();
        }
    }

    /** Refills the hands to six: the attacker first, then the others, the defender last. */
    private void planRefill() {
        refillPending = false;
        dealNext = dealEnd = 0;
        int cards = GameScreen.phase;
        // k runs one past the last player. That extra turn serves the defender, who is skipped
        // inside the round. With three players, attacker 1 and defender 2, the order is 1, 0, 2.
        for (int k = 0; k <= playerCount; k++) {
            int p = k == playerCount ? currentPlayer : (attacker + k) % playerCount;
            if (p == currentPlayer && k != playerCount) {
                continue;
            }
            // Each hand is filled to six while the deck, counted by phase, lasts. Players who are
            // out get nothing.
            for (int n = countPlayable(p); n < 6 && cards > 0 && !gameOver[p]; n++, cards--) {
                dealTo[dealEnd++] = p;
            }
        }
        // The refill order above uses this bout's attacker, so the next attacker is set only after
        // it.
        attacker = nextAttacker;
    }

    /** After a deal: who is out, whether the game is over, and who attacks whom next. */
    private void startBout() {
        // The deck is empty: a player without cards is out, and the game ends once fewer than two
        // still hold cards.
        if (GameScreen.phase == 0) {
            int left = 0, fool = -1;
            boolean[] outNow = new boolean[4];
            for (int p = 0; p < playerCount; p++) {
                if (!gameOver[p]) {
                    if (countPlayable(p) == 0) {
                        outNow[p] = gameOver[p] = true;
                    } else {
                        left++;
                        fool = p;
                    }
                }
            }
            for (int p = 0; p < playerCount; p++) {
                if (outNow[p]) {
                    // If everyone goes out at once, it is a draw (3); otherwise the player is out
                    // (1).
                    playerChoices[row(p)] = left == 0 ? 3 : 1;
                }
            }
            if (left < 2) {
                if (fool != -1) {
                    playerChoices[row(fool)] = 2;
                }
                // The one left holding cards is the fool. Player 0 loses as the fool, draws when
                // the last players went out together with player 0 among them, and wins otherwise.
                screenState = fool == 0 ? 8 : left == 0 && outNow[0] ? 9 : 7;
                for (int p = 0; p < 4; p++) {
                    gameOver[p] = true;
                }
                GameScreen.pendingAction = 0;
                return;
            }
        }
        if (dealEnd == 6 * playerCount && GameScreen.flashText != null) {
            // the first bout of a game shows the mode's name
            GameScreen.flashTicks = 40;
        }
        // The attacker set by planRefill may have gone out, so the turn passes on.
        if (gameOver[attacker]) {
            attacker = nextActive(attacker);
        }
        currentPlayer = nextActive(attacker);
        taking = false;
        for (int p = 0; p < 4; p++) {
            doneAt[p] = -1;
        }
        screenState = 1;
    }

    private int row(int player) {
        // Player 0's row comes last: with three players, players 1, 2, 0 get rows 0, 1, 2.
        return player == 0 ? playerCount - 1 : player - 1;
    }

    private void ask(int action) {
        // the other phone is gone: the player's move cannot reach it
        if (saveEnabled && !SaveStore.exists()) {
            Main.linkAvailable = false;
        }
        GameScreen.pendingAction = action;
        // Action 1 attacks, 2 defends, 3 throws in while the defender takes. menuIndex 0 is used
        // only for the opening attack.
        GameScreen.menuIndex = action == 2 ? 2 : action == 1 && attacks() == 0 ? 0 : 3;
        refreshCards();
    }

    private void play(int slot, int player, int card) {
        GameScreen.playCard(slot, player, card);
        needsRefresh = false;
    }

    private void say(int[] words, int player) {
        // Banners show only for the other players, each adding ten ticks of pause.
        if (player != 0) {
            GameScreen.setBanner(words, player);
            GameScreen.pauseTicks += 10;
        }
    }

    /** Whose move it is in the bout, and that move. */
    private void bout() {
        int defender = currentPlayer, open = openSlot();
        // Defence comes first: while an attack is uncovered and the defender has not taken, only
        // the defender moves.
        if (!taking && open != -1) {
            if (defender == 0 && !gameOver[0]) {
                // pendingMode 2: the player chose to take the cards.
                if (GameScreen.pendingMode == 2) {
                    GameScreen.pendingMode = 0;
                    GameScreen.pendingAction = 0;
                    taking = true;
                } else {
                    ask(2);
                }
                return;
            }
            GameScreen.pendingAction = 0;
            GameScreen.menuIndex = 0;
            // In a Bluetooth game this defender is the other phone, whose move is awaited one step
            // at a time.
            if (saveEnabled) {
                remoteMove();
                return;
            }
            // The computer covers with its cheapest beating card and passes only with a plain
            // card. A pass wins ties; with neither, it takes.
            int cover = -1, pass = -1;
            for (int c = 0; c < 36; c++) {
                if (cardLocation[c] == defender) {
                    if (beats(c, tableSlots[open - 1]) && (cover == -1 || value(c) < value(cover))) {
                        cover = c;
                    }
                    if (mayPass(c) && !isTrump(c)) {
                        pass = c;
                    }
                }
            }
            if (pass != -1 && (cover == -1 || value(pass) <= value(cover))) {
                passOn(freeAttackSlot(), pass);
                say(GameScreen.helpText, defender);
            } else if (cover != -1) {
                play(open, defender, cover);
            } else {
                taking = true;
                say(GameScreen.infoText, defender);
            }
            return;
        }
        int count = tableCards();
        // Attackers move in turn from the attacker. doneAt[p] equal to the table's count means p
        // is done until another card lands.
        for (int k = 0; k < playerCount; k++) {
            int p = (attacker + k) % playerCount;
            if (p == defender || gameOver[p] || doneAt[p] == count) {
                continue;
            }
            int best = -1;
            for (int c = 0; c < 36; c++) {
                if (cardLocation[c] == p && mayAdd(c) && (best == -1 || value(c) < value(best))) {
                    best = c;
                }
            }
            if (best == -1) {
                doneAt[p] = count;
                continue;
            }
            if (p == 0) {
                // pendingMode 1 or 3: the player is done. Mode 1 also tells the other phone, whose
                // remoteMove treats command 7 as done.
                if (GameScreen.pendingMode == 1 || GameScreen.pendingMode == 3) {
                    if (GameScreen.pendingMode == 1) {
                        GameScreen.sendCommand((byte) 7, (byte) 0, (byte) 0);
                    }
                    GameScreen.pendingMode = 0;
                    GameScreen.pendingAction = 0;
                    doneAt[0] = count;
                    continue;
                }
                ask(taking ? 3 : 1);
                return;
            }
            GameScreen.pendingAction = 0;
            GameScreen.menuIndex = 0;
            if (saveEnabled) {
                remoteMove();
            } else if (count == 0 || value(best) <= (GameScreen.phase == 0 ? 17 : 4)) {
                // attack low; throw in what is cheap, and anything once the deck is gone
                play(freeAttackSlot(), p, best);
            } else {
                doneAt[p] = count;
                say(GameScreen.winText, p);
            }
            return;
        }
        // every attacker is done
        GameScreen.pendingAction = 0;
        GameScreen.menuIndex = 0;
        // Taking: the defender picks up the table, and the next player attacks. Beaten off
        // (location 6): the defender attacks next.
        if (taking) {
            GameScreen.beginDiscard(defender);
            nextAttacker = nextActive(defender);
        } else {
            GameScreen.beginDiscard(6);
            nextAttacker = defender;
        }
        refillPending = true;
        screenState = 0;
    }

    /**
     * The defender becomes the attacker, and the pass target defends.
     */
    private void passOn(int slot, int card) {
        play(slot, currentPlayer, card);
        previousPlayer = currentPlayer;
        currentPlayer = passTarget();
        attacker = previousPlayer;
    }

    /**
     * Blocks, polling every 20 ms, until a packet comes. It returns null only once the link is
     * gone.
     */
    private static byte[] awaitPacket() {
        byte[] packet;
        while ((packet = SaveStore.read()) == null && Main.linkAvailable) {
            GameView.idle();
        }
        return packet;
    }

    /** Plays the other phone's move from the link, once it has come. */
    private void remoteMove() {
        byte[] move = SaveStore.read();
        // Nothing has come yet: the bout stays as it is and asks again next step.
        if (move == null) {
            return;
        }
        int command = move[0], slot = move[1], card = move[2];
        // Commands 1 to 3 play a card as player 1, 4 passes the attack on, 6 takes, and any other
        // says done.
        if (command >= 1 && command <= 3) {
            play(slot, 1, card);
        } else if (command == 4) {
            passOn(slot, card);
        } else if (command == 6) {
            taking = true;
        } else {
            doneAt[1] = tableCards();
        }
    }
}
