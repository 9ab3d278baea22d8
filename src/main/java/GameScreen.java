/*
 * Runs the in-game screen of a card game on a 128 by 160 canvas. The constructor loads card
 * sheets, digit strips and text into static fields, and playGame then loops: it reads keys, steps
 * every animation, lets BoardState advance the turn once motion and pauses have ended, and
 * redraws. Moving cards live in parallel arrays: fly* for cards dealt from the deck, anim* for
 * cards travelling to the twelve table slots, and discard* for table cards swept away. Each
 * animation moves one step per tick in updateAnimations, and finished cards are stored in
 * handCards or board.tableSlots. The constructor must run before playGame, which builds the
 * animation arrays through initTable, and releaseResources drops the loaded data afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so constructing a new instance overwrites the state that any earlier
 * instance loaded.
 */
public final class GameScreen
{
	public static Main midlet;
	/**
	 * The midlet is cast to GameView here and to GameCanvas when flushing, so the object must be
	 * both.
	 */
	public static Graphics graphics;
	public static FrameTimer frameTimer;
	public static BoardState board;

	public static Image background;
	public static Image logo;
	public static Image digits;
	public static Image defenderImage;
	public static Image trumpImage;
	public static Image smallCards;
	public static Image bigCards;
	public static Image smallCover;
	/**
	 * Cell sizes come from dividing each sheet by its grid, so a 360 by 200 sheet gives 40 by 50
	 * cards.
	 */
	public static int bigCardWidth;
	public static int bigCardHeight;

	public static int smallCardWidth;
	public static int smallCardHeight;
	public static int trumpWidth;
	public static int trumpHeight;
	public static int digitWidth;
	public static int digitHeight;
	/**
	 * Holds a card index rather than a suit: render looks up its suit through board.cardSuit and
	 * also draws it as a card; -1 hides it.
	 */
	public static int trumpSuit = -1;

	/**
	 * Card indexes of the player's hand, of which only the first handSize entries are used;
	 * playCard sets an entry to -1 while that card flies to the table.
	 */
	public static int[] handCards;
	/**
	 * Indexed by card index (0 to 35), not by hand position; the cursor only stops on cards whose
	 * flag is set.
	 */
	public static boolean[] cardPlayable;
	/**
	 * Also indexed by card; values 1, 2 and 3 choose which of the two cardLabels render shows
	 * above the selected card.
	 */
	public static int[] cardState;
	public static int handSize;
	/**
	 * Card count per seat, covering opponents whose cards are drawn only as covers; deals add to
	 * it when they land and playCard subtracts.
	 */
	public static int[] handCounts;
	/**
	 * render treats this as the deck size: it draws a stack and the number once it is above 1, and
	 * startFly lowers it by one for each dealt card.
	 */
	public static int phase;
	/**
	 * 0 means no input is expected; 1 and 3 let the selected card go to an empty even slot, and 2
	 * lets it cover an open attack or pass it on.
	 */
	public static int pendingAction = 0;
	public static int pendingMode;
	/**
	 * Selects the messages entry for the soft key; 0 hides the soft key, which is why messages[0]
	 * can stay null.
	 */
	public static int menuIndex = 0;
	/**
	 * Ticks to wait before board.updateState runs again; card flights and discards add to it, and
	 * each idle tick removes one.
	 */
	public static int pauseTicks = 0;
	/**
	 * Pixels per tick by which a new hand card's offset shrinks, set in initTable.
	 */
	public static int dealStep = 0;
	/**
	 * The fly arrays are sized by Layout.flySlots for the chosen speed, and a slot is free when
	 * flyPlayer holds -1.
	 */
	public static int[] flyX;
	public static int[] flyY;
	public static int[] flyPlayer;
	public static int[] flyCard;
	public static int[] flyProgress;
	public static int[] flyStartX;
	public static int[] flyStartY;
	/**
	 * Indexed by table slot (0 to 11); animCard -1 means nothing is moving into that slot.
	 */
	public static int[] animCard;
	public static int[] animOwner;
	public static int[] animProgress;
	/**
	 * Filled by beginDiscard in the order of the table slots; discardCard -1 marks a card that has
	 * already left the screen.
	 */
	public static int[] discardX;
	public static int[] discardY;
	public static int[] discardVelocity;
	public static int[] discardCard;
	public static int discardMode = -1;
	public static int discardCount;
	/**
	 * Set while a sweep with mode 6 runs; it hides the soft key and is cleared by showPopup or
	 * when the sweep ends.
	 */
	public static boolean trickEnding = false;
	/**
	 * Text shown near each seat, removed by decayBanners once its timer in bannerTimers drops
	 * below zero.
	 */
	public static int[][] bannerImages;
	public static int[] bannerTimers;
	/**
	 * Extra downward offset per hand position, so a newly arrived card starts lower and slides up
	 * to its row.
	 */
	public static int[] handOffsets;
	public static int selectedIndex = -1;
	/**
	 * Set by updateAnimations while a card is moving to the table or being swept; while it is set,
	 * keys are ignored and the board does not update.
	 */
	public static boolean busy = false;

	public static TextRenderer font;
	public static int[][] messages;
	public static int[][] cardLabels;
	public static int[][] rankLabels;
	public static int[][] suitLabels;
	public static int[][] levelLabels;
	public static int[] infoText;
	public static int[] helpText;
	public static int[] winText;
	public static int[] loseText;
	public static int[] menuOne;
	public static int[] menuTwo;
	public static int[] menuThree;
	public static int[] overlayText;
	public static int[] gameOverText;
	public static int[] pauseText;
	public static int[] flashText;
	public static int[][] quitPrompt;
	/**
	 * Number of renders the flash text stays on screen; -1 hides it.
	 */
	public static int flashTicks = -1;
	public static int[][] mainMenu;
	public static int[][] soundToggle;
	public static int[][] confirmPrompts;
	public static int[] newGameText;
	public static int[] quitText;
	public static int[] continueText;
	public static int[] exitText;
	public static int pauseTextX;
	public static int gameOverTextX;

	/**
	 * Shared blink counter, wrapped to 0 at 200 by every loop that advances it.
	 */
	public static int animTick = 0;

	/* Colour sweep of the selection frames */
	public static int glowPhase;
	/**
	 * Either +1 or -1; playGame flips it at the ends so glowPhase runs back and forth between 0
	 * and 29, the range lerpColor is given with total 30.
	 */
	public static int glowStep;



	/** Construct the screen and load any resources needed. */
	public GameScreen ()
	{
		int i;

		midlet = PD.main;
		graphics = ((GameView) midlet).graphics;
		frameTimer = new FrameTimer (20);
		// The board gets this instance.
		board = new BoardState (this);
		handCards = new int[36];
		cardPlayable = new boolean[36];
		cardState = new int[36];
		// A new screen starts with every card playable and no label state.
		for (i = 0; i < 36; i++)
		{
			cardPlayable[i] = true;
			cardState[i] = 0;
		}

		handCounts = new int[4];

		/* Card sheets hold 9 ranks by 4 suits */
		bigCards = GameView.loadImage ("/bcard.png");
		bigCardWidth = bigCards.getWidth () / 9;
		bigCardHeight = bigCards.getHeight () / 4;
		smallCards = GameView.loadImage ("/scard.png");
		smallCardWidth = smallCards.getWidth () / 9;
		smallCardHeight = smallCards.getHeight () / 4;

		background = GameView.loadImage ("/gameback.png");
		logo = Main.menuBackground;
		smallCover = GameView.loadImage ("/scover.png");
		defenderImage = GameView.loadImage ("/defender.png");
		trumpImage = GameView.loadImage ("/trump.png");
		// The trump strip holds four suit symbols side by side, chosen by suit index.
		trumpWidth = trumpImage.getWidth () / 4;
		trumpHeight = trumpImage.getHeight ();
		digits = GameView.loadImage ("/digits.png");
		// The digit strip holds ten glyphs, so digit d starts at d times digitWidth.
		digitWidth = digits.getWidth () / 10;
		digitHeight = digits.getHeight ();

		font = Main.smallFont;

		// This first reader is opened without the font; the three prompts read from it are passed
		// through font.convert by hand, while the other entries are kept as read.
		DataReader res = new DataReader ("game", null);
		newGameText = res.read (150);
		exitText = res.read (170);
		continueText = res.read (182);
		quitText = res.read (75);
		quitPrompt = new int[1][];
		quitPrompt[0] = font.convert (res.read (11));
		confirmPrompts = new int[2][];
		confirmPrompts[0] = font.convert (res.read (131));
		confirmPrompts[1] = font.convert (res.read (132));
		res.close ();

		// The second reader is given the font, and its entries go straight to font.draw.
		res = new DataReader ("game", font);
		infoText = res.read (22);
		helpText = res.read (23);
		winText = res.read (24);
		loseText = res.read (25);
		levelLabels = new int[2][];
		levelLabels[0] = res.read (161);
		levelLabels[1] = res.read (162);
		messages = new int[4][];
		messages[0] = null;
		for (i = 1; i < 4; i++)
			messages[i] = res.read (10 + i);
		cardLabels = new int[2][];
		cardLabels[0] = res.read (26);
		cardLabels[1] = res.read (27);
		rankLabels = new int[4][];
		for (i = 1; i < 4; i++)
			rankLabels[i] = res.read (41 + i - 1);
		pauseText = res.read (40);
		// Centred on the 128-pixel width; text 40 pixels wide starts at x 44.
		pauseTextX = (128 -
				      font.width (pauseText)) / 2;
		rankLabels[0] = MenuHelper.blankLine ();
		suitLabels = new int[3][];
		for (i = 0; i < 3; i++)
			suitLabels[i] = res.read (44 + i);
		gameOverText = res.read (47);
		gameOverTextX = (128 -
					 font.width (gameOverText)) / 2;
		menuOne = res.read (30);
		menuTwo = res.read (31);
		menuThree = res.read (32);
		overlayText = null;

		mainMenu = new int[5][];
		for (i = 0; i < 5; i++)
			mainMenu[i] = res.read (50 + i);
		/* Entry 2 of the menu is the sound switch */
		soundToggle = new int[2][];
		soundToggle[0] = res.read (55);
		soundToggle[1] = mainMenu[2];
		// With PD.cfg[0] equal to 1 the menu keeps its own entry 2, and with 0 it shows entry 55
		// instead; runMenu swaps them the same way.
		mainMenu[2] = soundToggle[PD.cfg[0]];
		res.close ();
		// Asks the runtime to collect the readers and temporary arrays now that loading is done.
		System.gc ();

		glowPhase = 0;
		glowStep = 1;
	}

	/**
	 * Drops the loaded images, texts and board so they can be collected; the board is cleared
	 * before its reference is dropped, and the constructor has to run again before the screen can
	 * draw.
	 */
	public static final void releaseResources ()
	{
		background = null;
		bigCards = null;
		smallCards = null;
		smallCover = null;
		trumpImage = null;
		digits = null;
		defenderImage = null;
		logo = null;
		quitText = null;
		quitPrompt = null;
		font = null;
		infoText = null;
		helpText = null;
		winText = null;
		loseText = null;
		messages = null;
		cardLabels = null;
		soundToggle = null;
		mainMenu = null;
		levelLabels = null;
		flashText = null;
		menuOne = null;
		menuTwo = null;
		menuThree = null;
		overlayText = null;
		newGameText = null;
		exitText = null;
		continueText = null;
		confirmPrompts = null;
		pauseText = null;
		rankLabels = null;
		suitLabels = null;
		gameOverText = null;
		handCards = null;
		cardPlayable = null;
		handCounts = null;
		board.clear ();
		board = null;
		frameTimer = null;
	}

	private static int lerp (int start, int end, int progress, int total)
	{
		// Integer interpolation that truncates toward zero: lerp(102, 50, 3, 6) is 102 + (-52 * 3)
		// / 6 = 76, and progress equal to total gives end exactly.
		return start + (end - start) * progress / total;
	}

	/**
	 * Interpolates each 8-bit channel separately so that channels cannot carry into each other.
	 */
	private static int lerpColor (int start, int end, int progress,
					  int total)
	{
		int startR = (start >> 16) & 0xff, startG = (start >> 8) & 0xff;
		int startB = start & 0xff;
		int endR = (end >> 16) & 0xff, endG = (end >> 8) & 0xff;
		int endB = end & 0xff;
		// Halfway from 0xff00ff to 0xff0000 (progress 15 of 30) blue becomes 255 + (-3825 / 30) =
		// 128, giving 0xff0080.
		return ((startR + (((endR - startR) * progress) / total)) & 0xff) *
			65536 + ((startG + (((endG - startG) * progress) /
					total)) & 0xff) * 256 +
			((startB + (((endB - startB) * progress) / total)) & 0xff);
	}

	/**
	 * Builds the per-game animation arrays, sized for the speed chosen by PD.cfg[3], and marks
	 * every slot empty.
	 */
	private static void initTable ()
	{
		int i;

		handOffsets = new int[36];
		for (i = 0; i < 36; i++)
			handOffsets[i] = 0;
		animCard = new int[12];
		animOwner = new int[12];
		animProgress = new int[12];
		flyStartX = new int[12];
		flyStartY = new int[12];
		for (i = 0; i < 12; i++)
		{
			animCard[i] = -1;
			animOwner[i] = -1;
			animProgress[i] = 0;
		}

		// A new hand card starts with an offset of animFrames times dealStep, which is about 160 -
		// handY[0], so it appears at the bottom edge; with handY[0] 110 and 10 frames, dealStep is
		// 5 and the offset 50.
		dealStep = (160 - Layout.handY[0]) /
			Layout.animFrames[PD.cfg[3]];
		flyPlayer = new int[Layout.flySlots[PD.cfg[3]]];
		flyX = new int[Layout.flySlots[PD.cfg[3]]];
		flyY = new int[Layout.flySlots[PD.cfg[3]]];
		flyCard = new int[Layout.flySlots[PD.cfg[3]]];
		flyProgress = new int[Layout.flySlots[PD.cfg[3]]];
		for (i = 0; i < Layout.flySlots[PD.cfg[3]]; i++)
		{
			flyPlayer[i] = -1;
			flyCard[i] = -1;
			flyProgress[i] = -1;
		}
		discardX = new int[12];
		discardY = new int[12];
		discardVelocity = new int[12];
		discardCard = new int[12];
		discardCount = 0;
		discardMode = -1;
		bannerImages = new int[4][];
		bannerTimers = new int[4];
		for (i = 0; i < 4; i++)
		{
			bannerImages[i] = null;
			bannerTimers[i] = -1;
		}
	}

	/**
	 * Drops the animation arrays at the end of a game; initTable must run again before the next
	 * render.
	 */
	private static void releaseTable ()
	{
		flyPlayer = null;
		flyX = null;
		flyY = null;
		flyCard = null;
		flyProgress = null;
		animCard = null;
		animOwner = null;
		animProgress = null;
		flyStartX = null;
		flyStartY = null;
		discardX = null;
		discardY = null;
		discardVelocity = null;
		discardCard = null;
		bannerImages = null;
		bannerTimers = null;
	}

	/**
	 * Draws one card by clipping to the target cell and drawing the whole sheet shifted by rank
	 * columns and suit rows, so that card lands on the target.
	 */
	private static void drawSmallCard (int targetX, int targetY,
					   int cardIndex)
	{
		// Indexes outside 0 to 35, such as -1 for an empty slot, draw nothing.
		if (cardIndex > -1 && cardIndex < 36)
		{
			graphics.setClip (targetX, targetY, smallCardWidth, smallCardHeight);
			// For rank 2 and suit 1 the sheet is drawn at (x - 2w, y - h), which puts that cell at
			// (x, y).
			graphics.drawImage (smallCards, targetX -
					board.cardRank[cardIndex] * smallCardWidth, targetY -
					board.cardSuit[cardIndex] * smallCardHeight, 0);
		}
	}

	private static void drawBigCard (int targetX, int targetY, int cardIndex)
	{
		/* Disegna una carta grande alla posizione specificata, se l'indice e valido */
		if (cardIndex > -1 && cardIndex < 36)
		{
			graphics.setClip (targetX, targetY, bigCardWidth, bigCardHeight);
			graphics.drawImage (bigCards, targetX -
					board.cardRank[cardIndex] * bigCardWidth, targetY -
					board.cardSuit[cardIndex] * bigCardHeight, 0);
		}
	}

	/**
	 * Draws only value % 100 as one or two digits, each clipped out of the digit strip; when
	 * leftAligned is false the number ends at targetX, so 123 draws "23" ending there.
	 */
	private static void drawValue (int value, int targetX, int targetY,
					boolean leftAligned)
	{
		int imageX;

		int digitCount = ((imageX = value % 100) > 9) ? 2 : 1;
		if (!leftAligned)
			targetX -= digitCount * digitWidth;
		if (digitCount == 2)
		{
			graphics.setClip (targetX, targetY, digitWidth, digitHeight);
			graphics.drawImage (digits, targetX - digitWidth *
					(imageX / 10), targetY, 0);
			targetX += digitWidth;
		}
		graphics.setClip (targetX, targetY, digitWidth, digitHeight);
		graphics.drawImage (digits, targetX - digitWidth * (imageX % 10),
				    targetY, 0);
	}

	/**
	 * Draws one frame in layers: background, trump and deck, table cards, cards moving to the
	 * table, opponents' hands, cards being dealt, the player's hand, banners, soft key, results
	 * and flash text. With flipBuffer false the frame is not flushed and the soft key is skipped,
	 * so showPopup can add its own prompt first.
	 */
	private static void render (boolean flipBuffer)
	{
		int i, j;
		int rowX;
		int rowY;
		int carryCounter;
		int coverX;
		int blink;

		graphics.setClip (0, 0, 128, 160);
		graphics.drawImage (background, 0, 0, 0);
		if (trumpSuit != -1)
		{
			// Once phase is below 2 the trump suit symbol is drawn; while phase is above 0 the
			// trump card is drawn at the same spot on top of it.
			if (phase < 2)
			{
				graphics.setClip (94, 65, trumpWidth, trumpHeight);
				graphics.drawImage (trumpImage, 94 -
							board.cardSuit[trumpSuit] * trumpWidth,
							65, 0);
			}
			if (phase > 0)
				drawSmallCard (94, 65, trumpSuit);
		}

		/* Remaining deck */
		rowX = 102;
		rowY = 65;
		if (phase > 1)
		{
			// Up to four covers are stacked, each 2 pixels right and up of the last: phase 3 draws
			// two covers, phase 9 draws four and the number 9.
			carryCounter = (phase < 5) ? phase : 5;
			graphics.setClip (0, 0, 128, 160);
			for (i = 0; i < carryCounter - 1; i++)
			{
				graphics.drawImage (smallCover, rowX, rowY, 0);
				rowX += 2;
				rowY -= 2;
			}
			drawValue (phase, 104, 67, true);
		}

		/* Cards on the table */
		if (discardCount == 0)
		{
			carryCounter = 0;
			for (i = 0; i < 12; i++)
			{
				if (board.tableSlots[i] != -1)
				{
					drawSmallCard (Layout.slotPos[i][0],
							   Layout.slotPos[i][1], board.tableSlots[i]);
					/* Frame the first attack that is not yet covered */
					if ((carryCounter == 0) && (i % 2 == 0) &&
						(board.tableSlots[i] != -1) &&
						(board.tableSlots[i + 1] == -1))
					{
						carryCounter = 1;
						graphics.setClip (0, 0, 128, 160);
						graphics.setColor (lerpColor (0xff00ff,
										  0xff0000, glowPhase, 30));
						// The two rectangles, one taller and one wider, overlap into a frame with
						// notched corners, and its colour follows glowPhase.
						graphics.drawRect (Layout.slotPos[i][0] - 2,
								   Layout.slotPos[i][1] - 3,
								   smallCardWidth + 3, smallCardHeight + 5);
						graphics.drawRect (Layout.slotPos[i][0] - 3,
								   Layout.slotPos[i][1] - 2,
								   smallCardWidth + 5, smallCardHeight + 3);
					}
				}
			}
		}
		else
		{
			for (i = 0; i < discardCount; i++)
				if (discardCard[i] != -1)
					drawSmallCard (discardX[i], discardY[i], discardCard[i]);
		}

		/* Cards flying to the table */
		if (board.playerCount < 3)
		{
			for (i = 0; i < 12; i++)
			{
				if (animCard[i] != -1)
				{
					drawSmallCard (lerp (flyStartX[i], Layout.slotPos[i][0],
								 animProgress[i], Layout.animFrames[PD.cfg[3]]),
							   lerp (flyStartY[i], Layout.slotPos[i][1],
								 animProgress[i], Layout.animFrames[PD.cfg[3]]),
							   animCard[i]);
				}
			}
		}
		else
		{
			for (i = 0; i < 12; i++)
			{
				if (animCard[i] != -1)
				{
					drawSmallCard (lerp (Layout.playerPos[board.playerCount - 1][animOwner[i]][0],
								 Layout.slotPos[i][0], animProgress[i],
								 Layout.animFrames[PD.cfg[3]]),
							   lerp (Layout.playerPos[board.playerCount - 1][animOwner[i]][1],
								 Layout.slotPos[i][1], animProgress[i],
								 Layout.animFrames[PD.cfg[3]]),
							   animCard[i]);
				}
			}
		}
		graphics.setClip (0, 0, 128, 160);

		/* Opponents' hands */
		coverX = 0;
		if (board.playerCount < 3)
		{
			if (handCounts[1] > 0)
			{
				int spacing = smallCardWidth;
				// Covers run leftward from x 120 - w and fit in 73 pixels: with w 20 and six cards
				// the spacing is 53 / 5 = 10, while with two cards 53 is capped to 20.
				if (handCounts[1] > 1 &&
					(spacing = (73 - smallCardWidth) / (handCounts[1] - 1)) > smallCardWidth)
					spacing = smallCardWidth;
				coverX = 120 - smallCardWidth;
				for (i = 0; i < handCounts[1]; i++)
				{
					graphics.drawImage (smallCover, coverX, 2, 0);
					coverX -= spacing;
				}
				if (board.currentPlayer == 1)
				{
					graphics.setClip (0, 0, 128, 160);
					// coverX has already moved one step past the last cover, so adding spacing
					// back puts the marker on the leftmost card.
					graphics.drawImage (defenderImage, coverX + spacing,
								2, 0);
				}
			}
		}
		else
		{
			for (i = 1; i < board.playerCount; i++)
			{
				if (handCounts[i] > 0)
				{
					// Each hand is a stack of covers 2 pixels apart centred on the seat, followed
					// by the marker and the card count.
					coverX = Layout.playerPos[board.playerCount - 1][i][0] - ((2 * handCounts[i]) +
						smallCardWidth) / 2;
					rowY = Layout.playerPos[board.playerCount - 1][i][1];
					graphics.setClip (0, 0, 128, 160);
					for (j = 0; j < handCounts[i]; j++)
					{
						graphics.drawImage (smallCover, coverX, rowY, 0);
						coverX += 2;
					}
					if (handCounts[i] > 0)
					{
						if (i == board.currentPlayer)
						{
							graphics.setClip (0, 0, 128, 160);
							graphics.drawImage (defenderImage, coverX,
										rowY, 0);
						}
						drawValue (handCounts[i], coverX + 2,
							   rowY + 2, true);
					}
				}
			}
		}

		/* Cards being dealt from the deck */
		graphics.setClip (0, 0, 128, 160);
		if (board.playerCount < 3)
		{
			for (i = 0; i < Layout.flySlots[PD.cfg[3]]; i++)
			{
				if (flyPlayer[i] != -1)
				{
					// Deals start at the deck position (102, 65); the two-player target is the
					// flyX and flyY that startFly stored.
					int flyPosX = lerp (102, flyX[i],
							   flyProgress[i], Layout.animFrames[PD.cfg[3]]);
					int flyPosY = lerp (65, flyY[i],
								  flyProgress[i], Layout.animFrames[PD.cfg[3]]);
					graphics.drawImage (smallCover, flyPosX, flyPosY, 0);
				}
			}
		}
		else
		{
			for (i = 0; i < Layout.flySlots[PD.cfg[3]]; i++)
			{
				if (flyPlayer[i] != -1)
				{
					int flyPosX = lerp (102, Layout.playerPos[board.playerCount - 1][flyPlayer[i]][0],
							   flyProgress[i], Layout.animFrames[PD.cfg[3]]);
					int flyPosY = lerp (65, Layout.playerPos[board.playerCount - 1][flyPlayer[i]][1],
								  flyProgress[i], Layout.animFrames[PD.cfg[3]]);
					graphics.drawImage (smallCover, flyPosX, flyPosY, 0);
				}
			}
		}

		/* Player's hand */
		if (handSize > 0)
		{
			// The hand fits in 116 pixels with overlap: with bigCardWidth 30 and five cards the
			// step is 86 / 4 = 21 and the first card starts at (128 - 30 - 84) / 2 = 7, while a
			// single card is centred at x 49.
			int spread = 116 - bigCardWidth;
			int step;
			if ((step = (handSize > 1) ? (spread / (handSize - 1)) :
				 bigCardWidth) > bigCardWidth)
				step = bigCardWidth;
			int cardX = (128 - bigCardWidth -
						step * (handSize - 1)) / 2;
			// When input is expected and only some cards are playable, raiseMode 0 moves the
			// playable ones to row handY[1]; otherwise all cards share row handY[0].
			int raiseMode = (board.playableCount != handSize &&
				 pendingAction != 0) ? 0 : 1;
			int selectedX = -1;
			for (i = 0; i < handSize; i++)
			{
				if (handCards[i] != -1)
				{
					int cardY = Layout.handY[(raiseMode == 0 &&
								 cardPlayable[handCards[i]]) ? 1 : 0];
					drawBigCard (cardX, cardY + handOffsets[i], handCards[i]);
					if (selectedIndex == i &&
						cardPlayable[handCards[i]])
					{
						selectedX = cardX;
						graphics.setClip (0, 0, 128, 160);
						graphics.setColor (lerpColor (0xff0000,
										  0xffff00, glowPhase, 30));
						graphics.drawRect (cardX - 2, cardY +
								   handOffsets[i] - 3, bigCardWidth + 3, bigCardHeight + 5);
						graphics.drawRect (cardX - 3, cardY + handOffsets[i] - 2, bigCardWidth + 5, bigCardHeight + 3);
						// State 2 blinks the upper label and state 3 the lower one, so the player
						// sees which choice up and down have selected; shouldHighlight toggles
						// every three ticks.
						if ((cardState[handCards[i]] == 2) ||
							(cardState[handCards[i]] == 3))
						{
							int labelY = cardY - font.height * 2 - 2;
							int shouldHighlight =
								((animTick % 6) / 3) % 2;
							int topHighlight =
								(cardState[handCards[i]] ==
								 2) ? 0 : 1;
							font.draw (graphics, cardX,
									   labelY, (topHighlight ==
												 0) ? shouldHighlight :
									   0, cardLabels[0]);
							font.draw (graphics, cardX,
									   labelY + 1 + font.height, (topHighlight ==
													   1) ? shouldHighlight :
									   0, cardLabels[1]);
						}
						else if (cardState[handCards[i]] ==
							 1)
						{
							int labelY = cardY - font.height - 1;
							int highlight =
								((animTick % 6) / 3) % 2;
							font.draw (graphics, cardX,
									   labelY, highlight,
									   cardLabels[1]);
						}
					}
				}
				cardX += step;
			}
			/* Draw the selected card again so it stays on top */
			if (selectedX > -1)
			{
				int cardY = Layout.handY[(raiseMode == 0 &&
							 cardPlayable[handCards[selectedIndex]]) ? 1 : 0];
				drawBigCard (selectedX, cardY + handOffsets[selectedIndex],
						 handCards[selectedIndex]);
				graphics.setClip (0, 0, 128, 160);
				graphics.setColor (lerpColor (0xff0000,
								  0xffff00, glowPhase, 30));
				graphics.drawRect (selectedX - 2, cardY + handOffsets[selectedIndex] - 3, bigCardWidth + 3, bigCardHeight + 5);
				graphics.drawRect (selectedX - 3, cardY + handOffsets[selectedIndex] - 2, bigCardWidth + 5, bigCardHeight + 3);
			}
		}

		// blink is 0 for ticks 0 to 4 of every ten and 1 for ticks 5 to 9.
		blink = ((animTick % 10) / 5) % 2;
		for (i = 1; i < 4; i++)
		{
			if (bannerImages[i] != null)
			{
				// With two players the banner sits at coverX, the position where the opponent loop
				// above stopped.
				int bannerX =
					(board.playerCount > 2) ?
					Layout.playerPos[board.playerCount - 1][i][0] : coverX;
				int bannerY = 2 + smallCardHeight;
				int baseY =
					(board.playerCount >
					 2) ? Layout.playerPos[board.playerCount - 1][i][1] : 2;
				font.draw (graphics, bannerX,
						   bannerY + baseY, 0,
						   bannerImages[i]);
			}
		}
		// The soft key hint shows only during play, with no overlay, no sweep, no busy animation
		// and a non-zero menuIndex.
		if (!board.gameOver[0] && (overlayText == null) && (flipBuffer) &&
			(!trickEnding) && (menuIndex != 0) && (!busy))
			midlet.drawSoftKey (messages[menuIndex], false, blink);

		/* Final results */
		if (board.gameOver[0])
		{
			// The results block is centred for playerCount + 6 lines of text.
			int topY =
				(160 -
				 (board.playerCount + 6) * font.height) / 2;
			int finalScoreY;
			// In a two-player game ending on the menuThree overlay the list is skipped and only
			// the overlay is drawn, centred.
			if (board.playerCount == 2 && overlayText == menuThree)
				finalScoreY = (160 - font.height) / 2;
			else
			{
				font.draw (graphics, pauseTextX, topY, 0, pauseText);
				int lineY = topY + font.height * 2;
				for (i = 0; i < board.playerCount - 1; i++)
				{
					if (board.playerChoices[i] != -1)
					{
						// The label and the choice text are centred as one line, with one
						// character width of gap between them; choice 0 is drawn with the blink
						// value.
						int labelWidth =
							font.width (suitLabels[i]) + font.charWidths[0];
						int labelX =
							(128 - labelWidth -
							 font.width (rankLabels[board.playerChoices[i]])) / 2;
						font.draw (graphics, labelX, lineY,
								   0, suitLabels[i]);
						font.draw (graphics, labelX + labelWidth,
								   lineY,
								   (board.playerChoices[i] ==
									0) ? blink : 0,
								   rankLabels[board.playerChoices[i]]);
						lineY += font.height;
					}
				}
				if (board.playerChoices[board.playerCount - 1] != -1)
				{
					int rank = board.playerChoices[board.playerCount - 1];
					carryCounter = (rank == 0) ? blink : 0;
					lineY += font.height;
					font.draw (graphics, gameOverTextX, lineY,
							   0, gameOverText);
					lineY += font.height;
					font.draw (graphics,
							   (128 -
								font.width (rankLabels[rank])) / 2,
							   lineY, carryCounter,
							   rankLabels[rank]);
				}
				// The overlay goes two lines below the last result line.
				finalScoreY = lineY + font.height * 2;
			}
			if (overlayText != null)
			{
				int overlayX = (128 - font.width (overlayText)) / 2;
				font.draw (graphics, overlayX, finalScoreY,
						   blink, overlayText);
			}
			/* States 7 to 10 end the game */
			if ((board.screenState == 7) ||
				(board.screenState == 8) ||
				(board.screenState == 9) ||
				(board.screenState == 10))
				midlet.drawSoftKey (messages[1], false, 0);
		}

		/* Flash text */
		if (flashTicks > -1)
		{
			// Centred on both axes; each render counts flashTicks down until it reaches -1 and the
			// text stops showing.
			int flashX = (128 - font.width (flashText)) / 2;
			int flashY = (160 - font.height) / 2;
			font.draw (graphics, flashX, flashY, blink,
					   flashText);
			if (flashTicks > -1)
				flashTicks--;
		}
		if (flipBuffer)
			((GameCanvas) midlet).flushGraphics ();
	}

	/**
	 * Counts the deal slots whose card is headed to the given seat.
	 */
	public static final int countFlying (int owner)
	{
		int i;

		int count = 0;
		for (i = 0; i < Layout.flySlots[PD.cfg[3]]; i++)
			if (flyPlayer[i] == owner)
				count++;
		return count;
	}

	/**
	 * Starts a deal animation in the first free slot and returns; if every slot is busy the call
	 * changes nothing.
	 */
	public static final void startFly (int player, int card)
	{
		int i;

		for (i = 0; i < Layout.flySlots[PD.cfg[3]]; i++)
		{
			if (flyPlayer[i] == -1)
			{
				if (player == 0)
				{
					// Cards for the player aim at the middle of the raised hand row.
					flyX[i] = (128 - bigCardWidth) / 2;
					flyY[i] = Layout.handY[1];
				}
				else
				{
					flyX[i] = 120 - smallCardWidth;
					if (handCounts[1] > 1)
					{
						int remainderWidth;
						if ((remainderWidth = (73 - smallCardWidth) /
							(handCounts[1] - 1)) > smallCardWidth)
							remainderWidth = smallCardWidth;
						// For the opponent the target is the leftmost cover, using the same
						// spacing as render: with w 20 and six cards, 100 - 10 * 5 = 50.
						flyX[i] -= remainderWidth * (handCounts[1] - 1);
					}
					flyY[i] = 2;
				}
				// Location 7 is set while a card is in flight; updateAnimations sets the seat
				// index on arrival.
				board.cardLocation[card] = 7;
				flyPlayer[i] = player;
				flyProgress[i] = 0;
				flyCard[i] = card;
				// Each deal adds the speed's pause, so the turn logic waits for the card, and the
				// deck count in phase drops by one.
				pauseTicks += Layout.flyPause[PD.cfg[3]];
				phase--;
				return;
			}
		}
	}

	/**
	 * Sends a card toward table slot 0 to 11 and lowers the owner's hand count at once; slots
	 * outside that range are ignored. updateAnimations moves the card into board.tableSlots when
	 * it arrives.
	 */
	public static final void playCard (int slot, int player, int card)
	{
		/* Anima la giocata di una carta verso uno spazio del tavolo.
		   Imposta la carta, il proprietario e la progressione dell'animazione */
		int i;

		if (slot <= -1 || slot >= 12)
			return;

		board.cardLocation[card] = 7;
		animCard[slot] = card;
		animOwner[slot] = player;
		animProgress[slot] = 0;
		handCounts[player]--;

		if (player == 0)
		{
			/* Calcola la posizione di partenza per la carta */
			flyStartX[slot] = (128 - bigCardWidth) / 2;
			flyStartY[slot] = Layout.handY[1];

			/* Individua la carta che verra rimossa dalla mano del giocatore */
			for (i = 0; i < handSize; i++)
			{
				if (handCards[i] == card)
				{
					// The hand entry becomes -1 rather than being removed, so the other cards keep
					// their places until updateAnimations closes the gap on arrival.
					handCards[i] = -1;

					/* La carta parte dalla sua posizione nella mano */
					int spread = 116 - bigCardWidth;
					int step;
					if ((step = (handSize > 1) ? (spread / (handSize - 1)) :
						 bigCardWidth) > bigCardWidth)
						step = bigCardWidth;
					// The start x repeats render's layout, so the card leaves from where it was
					// drawn: with step 21 and first x 7, position 3 starts at 70.
					flyStartX[slot] = ((128 - bigCardWidth - step * (handSize -
								1)) / 2) + i * step;
					return;
				}
			}
			return;
		}

		/* La carta parte dalla mano dell'avversario */
		pauseTicks += Layout.flyPause[PD.cfg[3]];
		flyStartX[slot] = 83;
		flyStartY[slot] = 2;
	}

	/**
	 * Sorts the first handSize cards with an exchange sort on a key made from rank and suit,
	 * carrying handOffsets with each card so slide-in animations stay with it.
	 */
	public static final void sortHand ()
	{
		int trumpSuit, i, j, cardValue, newCardValue, index, temp;

		// The trump suit comes from board.trumpOverride, or from the suit of card 35 when the
		// override is -1.
		trumpSuit = (board.trumpOverride == -1) ?
			board.cardSuit[35] : board.trumpOverride;

		i = 0;

		while (i < handSize - 1)
		{
			j = i + 1;
			while (j < handSize)
			{
				/* Trumps are pushed to the end of the hand */
				if (PD.cfg[1] == 1)
				{
					// This mode groups cards by suit (suit * 9 + rank), so rank 3 of suit 2 scores
					// 21; the other mode groups by rank (rank * 4 + suit), where the same card
					// scores 14. No two cards share a key, so the order is fully determined.
					cardValue = (board.cardRank[handCards[i]] +
								 board.cardSuit[handCards[i]] * 9 +
								 ((board.cardSuit[handCards[i]] ==
								   trumpSuit) ? 100 : 0));
					newCardValue = (board.cardRank[handCards[j]] +
									board.cardSuit[handCards[j]] * 9 +
									((board.cardSuit[handCards[j]] ==
									  trumpSuit) ? 100 : 0));
				}
				else
				{
					cardValue = (board.cardRank[handCards[i]] * 4 +
								 board.cardSuit[handCards[i]] +
								 ((board.cardSuit[handCards[i]] ==
								   trumpSuit) ? 100 : 0));
					newCardValue = (board.cardRank[handCards[j]] * 4 +
									board.cardSuit[handCards[j]] +
									((board.cardSuit[handCards[j]] ==
									  trumpSuit) ? 100 : 0));
				}
				if (cardValue > newCardValue)
				{
					index = handCards[i];
					handCards[i] = handCards[j];
					handCards[j] = index;
					temp = handOffsets[i];
					handOffsets[i] = handOffsets[j];
					handOffsets[j] = temp;
				}
				j++;
			}
			i++;
		}
	}

	/**
	 * Copies every occupied table slot into the discard arrays, empties the table and starts a
	 * sweep toward seat targetPlayer, or off the left edge for mode 6.
	 */
	public static final void beginDiscard (int targetPlayer)
	{
		int i;

		trickEnding = targetPlayer == 6;
		discardMode = targetPlayer;
		discardCount = 0;
		for (i = 0; i < 12; i++)
		{
			if (board.tableSlots[i] != -1)
			{
				discardX[discardCount] = Layout.slotPos[i][0];
				discardY[discardCount] = Layout.slotPos[i][1];
				discardCard[discardCount] = board.tableSlots[i];
				discardCount++;
				board.cardLocation[board.tableSlots[i]] = 7;
				board.tableSlots[i] = -1;
			}
		}
		// Start velocities stagger the cards. Toward the player, four cards get -12, -9, -6 and -3
		// and only move once +2 per tick makes the value positive, so the last card leaves first.
		// Otherwise 0, 3, 6 and 9 count down by 2, so card 0 moves at once and card 3 after five
		// ticks.
		if (targetPlayer == 0)
			for (i = 0; i < discardCount; i++)
				discardVelocity[i] = -((discardCount - i) * 3);
		else
			for (i = 0; i < discardCount; i++)
				discardVelocity[i] = i * 3;
		// The extra pause tick holds back board.updateState before the first sweep step.
		pauseTicks++;
		if (trickEnding)
		{
			showPopup (loseText);
			Main.music.play (0, 1, PD.cfg[0]);
		}
	}

	/**
	 * A banner lasts 11 decay ticks: its timer goes from 10 down to -1, and the text is cleared at
	 * -1.
	 */
	public static final void setBanner (int[] messageText, int targetPlayer)
		/* Imposta il testo del banner per il giocatore specificato */
	{
		bannerImages[targetPlayer] = messageText;
		bannerTimers[targetPlayer] = 10;
	}

	/**
	 * Advances every animation by one tick, and is the only place where finished cards enter the
	 * hand or the table. busy is set only while table cards are moving or a sweep runs, so deals
	 * in flight do not block input.
	 */
	private static void updateAnimations ()
	{
		int i, k, removed, playedCount, remaining;
		boolean animationFinished = true;

		busy = false;

		/* Cards dealt from the deck */
		for (i = 0; i < Layout.flySlots[PD.cfg[3]]; i++)
		{
			if (flyPlayer[i] != -1)
			{
				animationFinished = false;
				flyProgress[i]++;
				if (flyProgress[i] >= Layout.animFrames[PD.cfg[3]])
				{
					handCounts[flyPlayer[i]]++;
					board.cardLocation[flyCard[i]] = flyPlayer[i];
					if (flyPlayer[i] == 0)
					{
						handSize++;
						// A dealt card is appended with a full offset so it slides up, then the
						// hand is sorted again and the board's card flags are refreshed.
						handCards[handSize - 1] = flyCard[i];
						handOffsets[handSize - 1] = Layout.animFrames[PD.cfg[3]]
							 * dealStep;
						sortHand ();
						board.refreshCards ();
					}
					flyPlayer[i] = -1;
				}
			}
		}

		/* Cards sliding into the hand */
		for (i = 0; i < handSize; i++)
		{
			if (handOffsets[i] > 0)
			{
				animationFinished = false;
				handOffsets[i] -= dealStep;
				if (handOffsets[i] < 0)
					handOffsets[i] = 0;
			}
		}

		/* Cards played onto the table */
		playedCount = 0;
		for (i = 0; i < 12; i++)
		{
			if (animCard[i] != -1)
			{
				animationFinished = false;
				animProgress[i]++;
				if (animProgress[i] >= Layout.animFrames[PD.cfg[3]])
				{
					board.cardLocation[animCard[i]] = 5;
					// On arrival the card is placed in its slot with location 5.
					board.tableSlots[i] = animCard[i];
					animCard[i] = -1;
					if (animOwner[i] == 0)
					{
						/* Close the gap left in the hand */
						removed = 0;
						for (k = 0; k < handSize; k++)
						{
							// Compaction pass: each -1 entry seen shifts every later card left by
							// one more place and shrinks handSize, so the hand stays dense. A
							// single played card removes exactly one gap.
							if (handCards[k + removed] == -1)
							{
								removed++;
								handSize--;
							}
							if (removed > 0)
								handCards[k] = handCards[k + removed];
						}
						board.refreshCards ();
						playedCount++;
					}
				}
				else
					busy = true;
			}
		}
		// playedCount only counts the player's own cards, so the trick advances when one of them
		// lands.
		if (playedCount == 1)
			board.advanceTrick ();

		if (discardMode != -1)
		{
			/*
			 * Conta le carte del tavolo ancora in movimento
			 */
			remaining = 0;
			animationFinished = false;
			if (discardMode == 6)
			{
				/*
				 * Slide off to the left
				 */
				for (k = 0; k < discardCount; k++)
				{
					if (discardCard[k] != -1)
					{
						discardVelocity[k] -= 2;
						if (discardVelocity[k] < 0)
							discardX[k] += discardVelocity[k];
						if (discardX[k] < -smallCardWidth)
						{
							board.cardLocation[discardCard[k]] = discardMode;
							discardCard[k] = -1;
						}
						remaining++;
					}
				}
			}
			else if (discardMode == 0)
			{
				/*
				 * Slide down into the player's hand
				 */
				for (k = 0; k < discardCount; k++)
				{
					if (discardCard[k] != -1)
					{
						discardVelocity[k] += 2;
						if (discardVelocity[k] > 0)
							discardY[k] += discardVelocity[k];
						if (discardY[k] > 160)
						{
							board.cardLocation[discardCard[k]] = discardMode;
							handSize++;
							handCards[handSize - 1] = discardCard[k];
							handOffsets[handSize - 1] = Layout.animFrames[PD.cfg[3]]
								 * dealStep;
							discardCard[k] = -1;
							handCounts[discardMode]++;
							sortHand ();
							board.refreshCards ();
						}
						remaining++;
					}
				}
			}
			else
			{
				/*
				 * Slide up to the opponent
				 */
				for (k = 0; k < discardCount; k++)
				{
					if (discardCard[k] != -1)
					{
						discardVelocity[k] -= 2;
						if (discardVelocity[k] < 0)
							discardY[k] += discardVelocity[k];
						if (discardY[k] < -smallCardHeight)
						{
							board.cardLocation[discardCard[k]] = discardMode;
							discardCard[k] = -1;
							handCounts[discardMode]++;
						}
						remaining++;
					}
				}
			}
			// remaining counts cards that were still moving at the start of this tick, so the
			// sweep is reset one tick after the last card leaves.
			if (remaining == 0)
			{
				discardMode = -1;
				discardCount = 0;
				trickEnding = false;
			}
			else
			{
				/*
				 * Rimani occupato
				 */
				busy = true;
				pauseTicks++;
			}
		}
		/*
		 * Everything has stopped moving
		 */
		if (animationFinished && !board.needsRefresh)
		{
			board.refreshCards ();
			board.advanceTrick ();
			board.needsRefresh = true;
		}
	}

	/**
	 * Counts each banner's timer down once per tick and clears its text when the timer falls below
	 * zero.
	 */
	private static void decayBanners ()
	{
		int k;

		k = 0;
		while (k < 4)
		{
			if (bannerImages[k] != null)
			{
				bannerTimers[k] = bannerTimers[k] - 1;
				if (bannerTimers[k] < 0)
					bannerImages[k] = null;
			}
			k++;
		}
	}

	/**
	 * Sends a three-byte command through SaveStore when board.saveEnabled is set and returns
	 * whether it went through. Without saveEnabled it does nothing and reports success, and a
	 * write exception clears Main.linkAvailable, which then ends playGame's loop at the next turn
	 * update.
	 */
	public static final boolean sendCommand (byte cmdA, byte cmdB, byte cmdC)
	{
		if (!board.saveEnabled)
			return true;
		if (!Main.linkAvailable)
			return false;
		byte[] packet = { cmdA, cmdB, cmdC };
		try
		{
			SaveStore.write (packet);
			return true;
		}
		catch (Exception e)
		{
			Main.linkAvailable = false;
			return false;
		}
	}

	/**
	 * Reads a key bitmask that playGame passes only when the keys have changed and nothing is
	 * busy, and turns it into moves by the player; it does nothing while pendingAction is 0.
	 */
	private static void handleKeys (int keys)
	{
		int keyDirection, command, passTurn, tableSlot, k;

		if (pendingAction != 0)
		{
			/* 0x4000: action key */
			if ((keys & 0x4000) != 0)
			{
				// Modes 1 and 2 are taken only when the table's first slot holds a card; mode 3 is
				// always taken and sends command 5.
				if (pendingAction == 1 && board.tableSlots[0] != -1)
					pendingMode = 1;
				else
				{
					if (pendingAction == 3)
					{
						pendingMode = 3;
						sendCommand ((byte) 5, (byte) 0, (byte) 0);
					}
					else
					{
						if (pendingAction == 2 && board.tableSlots[0] != -1)
						{
							pendingMode = 2;
							sendCommand ((byte) 6, (byte) 0, (byte) 0);
						}
					}
				}
			}
			if (selectedIndex != -1)
			{
				/* Direzione dello spostamento del cursore */
				keyDirection = 0;
				if ((keys & GameCanvas.LEFT_PRESSED) != 0)
				{
					keyDirection = -1;
				}
				// With both left and right held, right wins because it is checked last.
				if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
				{
					keyDirection = 1;
				}

				/* Up and down switch between the two labels of the selected card */
				if (board.gameType == 1)
				{
					if (board.actionAllowed &&
						selectedIndex != -1)
					{
						if ((keys & GameCanvas.UP_PRESSED) != 0)
						{
							if (cardState[handCards[selectedIndex]] ==
								3)
								cardState[handCards[selectedIndex]] =
									2;
						}
						if ((keys & GameCanvas.DOWN_PRESSED) != 0)
						{
							if (cardState[handCards[selectedIndex]] ==
								2)
								cardState[handCards[selectedIndex]] =
									3;
						}
					}
				}
				if ((keys & GameCanvas.FIRE_PRESSED) != 0)
				{
					command = 1;
					passTurn = 0;
					tableSlot = -1;
					// Actions 1 and 3 put the card on the first empty even slot, sending command 1
					// or 3.
					if (pendingAction == 1 || pendingAction == 3)
					{
						if (pendingAction == 3)
							command = 3;
						for (k = 0; k < 6; k++)
						{
							if (board.tableSlots[k * 2] == -1)
							{
								tableSlot = k * 2;
								break;
							}
						}
					}
					else if (pendingAction == 2)
					{
						// Action 2 covers the first open attack when the card's state is neither 1
						// nor 3; in those states the card is passed on instead, with command 4 and
						// the first empty even slot.
						if (cardState[handCards[selectedIndex]] != 3 &&
							cardState[handCards[selectedIndex]] != 1)
						{
							/* Cover the first open attack */
							command = 2;
							for (k = 0; k < 6; k++)
							{
								if (board.tableSlots[k * 2] != -1 &&
									board.tableSlots[(k * 2) + 1] == -1)
								{
									tableSlot = (k * 2) + 1;
									break;
								}
							}
						}
						else
						{
							/* Pass the attack on with this card */
							passTurn = 1;
							command = 4;
							for (k = 0; k < 6; k++)
							{
								if (board.tableSlots[k * 2] == -1)
								{
									tableSlot = k * 2;
									break;
								}
							}
						}
					}
					// With no suitable slot the press is ignored; otherwise the command carries
					// the slot and card and goes out before the local animation starts.
					if (tableSlot != -1)
					{
						sendCommand ((byte) command,
								 (byte) tableSlot,
								 (byte) handCards[selectedIndex]);
						playCard (tableSlot, 0, handCards[selectedIndex]);
						if (passTurn != 0)
						{
							int nextPlayer = -1;
							for (k = 0; k < board.playerCount; k++)
							{
								int candidate;
								// The search starts at the next seat and wraps: with three players
								// and seat 2 current it tries 0, 1 and then 2 itself.
								if ((candidate = board.currentPlayer + 1 + k) >=
									board.playerCount)
									candidate -= board.playerCount;
								if (board.countPlayable (candidate) > 0)
								{
									nextPlayer = candidate;
									break;
								}
							}
							int freeSlot = -1;
							for (k = 0; k < 6; k++)
							{
								if (board.tableSlots[k * 2] == -1)
								{
									freeSlot = k;
									break;
								}
							}
							// Giving the turn away clears pendingAction, so no further input is
							// taken until the board sets a new action.
							if (freeSlot != -1)
							{
								board.previousPlayer = board.currentPlayer;
								board.currentPlayer = nextPlayer;
								pendingAction = 0;
								board.screenState = 3;
							}
						}
						else if (pendingAction == 2)
							board.actionAllowed = false;
					}
				}

				if (keyDirection != 0)
				{
					// Runs at most handSize steps, so the cursor does not loop forever when no
					// card is playable. In that case it ends back on its starting card.
					for (k = 0; k < handSize; k++)
					{
						/*
						 * Sposta l'indice della carta attuale
						 */
						selectedIndex += keyDirection;
						/*
						 * Wrap around both ends of the hand
						 */
						if (selectedIndex >= handSize)
							selectedIndex -= handSize;
						// With handSize 5, moving left from index 0 gives -1, which becomes 4.
						if (selectedIndex < 0)
							selectedIndex += handSize;
						/*
						 * Se la carta attuale puo essere giocata,
						 * interrompi la ricerca
						 */
						if (cardPlayable[handCards[selectedIndex]])
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs the pause menu in its own blocking loop and returns the chosen index; playGame exits on
	 * 3, asks to quit on 4 and resumes on any other value. Keys act only when their state changes.
	 */
	private static int runMenu ()
	{
		int i;

		((GameView) midlet).waitKeys (false);
		Main.music.play (3, -1, PD.cfg[0]);
		mainMenu[2] = soundToggle[PD.cfg[0]];
		int[] centerX = new int[mainMenu.length];
		for (i = 0; i < mainMenu.length; i++)
			centerX[i] = (128 -
						 font.width (mainMenu[i])) / 2;
		int choice = 0;
		frameTimer.reset ();
		boolean done = false;
		int lastKeys = 0;
		do
		{
			frameTimer.tick ();
			int keyStates;
			if ((keyStates = ((GameView) midlet).getKeyStates ()) != lastKeys)
			{
				if ((keyStates & GameCanvas.UP_PRESSED) != 0 && choice > 0)
					choice--;
				if ((keyStates & GameCanvas.DOWN_PRESSED) != 0 && choice < mainMenu.length - 1)
					choice++;
				if ((keyStates & GameCanvas.FIRE_PRESSED) != 0)
				{
					if (choice == 2)
					{
						// The sound entry flips PD.cfg[0] between 0 and 1, swaps the entry text,
						// centres it again and stays in the menu.
						PD.cfg[0] = (byte) (1 - PD.cfg[0]);
						mainMenu[2] =
							soundToggle[PD.cfg[0]];
						centerX[2] =
							(128 - font.width (mainMenu[2])) /
							2;
						Main.music.play (3, 1, PD.cfg[0]);
					}
					else if (choice == 1)
					{
						/* Restart the current game after confirmation */
						if (!board.saveEnabled
							&&
							MenuHelper.choose (logo, exitText, confirmPrompts,
									 0) == 1)
						{
							trumpSuit = -1;
							pendingAction = 0;
							menuIndex = 0;
							pauseTicks = 0;
							dealStep = 0;
							trickEnding = false;
							selectedIndex = -1;
							busy = false;
							for (i = 0; i < 36; i++)
							{
								cardPlayable[i] = true;
								cardState[i] = 0;
							}
							board.reset (board.gameType, board.playerCount,
									 -1);
							done = true;
						}
					}
					else
						done = true;
				}
				lastKeys = keyStates;
			}
			if (frameTimer.shouldDraw ())
			{
				graphics.setClip (0, 0, 128, 160);
				graphics.drawImage (logo, 0, 0, 0);
				int lineY = 56;
				for (i = 0; i < mainMenu.length; i++)
				{
					// The chosen line is highlighted for ticks 0 to 4 of every ten.
					int highlight =
						(i == choice &&
						 ((animTick % 10) / 5) % 2 == 0) ? 1 : 0;
					font.draw (graphics, centerX[i], lineY, highlight, mainMenu[i]);
					lineY += font.height;
				}
				((GameCanvas) midlet).flushGraphics ();
			}
			animTick++;

			if (animTick >= 200)
				animTick = 0;
			frameTimer.sync ();
		}
		while (!done);

		System.gc ();
		Main.music.stop ();
		((GameView) midlet).waitKeys (false);
		// The timer is reset and ticked so the game loop's timing starts fresh after the time
		// spent in the menu.
		frameTimer.reset ();
		frameTimer.tick ();
		return choice;
	}

	/**
	 * Shows a prompt over the current board until the action key (0x4000) is held on any frame,
	 * and always clears trickEnding. It returns at once when the game is over, or in a linked game
	 * when the player is current and the text is loseText.
	 */
	private static void showPopup (int[] content)
	{
		if (board.gameOver[0])
		{
			trickEnding = false;
			return;
		}
		if ((board.saveEnabled) && (board.currentPlayer == 0) &&
			(content == loseText))
		{
			trickEnding = false;
			return;
		}
		((GameView) midlet).waitKeys (false);

		frameTimer.reset ();
		boolean done;
		do
		{
			frameTimer.tick ();
			done = (((GameView) midlet).getKeyStates () & 0x4000) != 0;
			if (frameTimer.shouldDraw ())
			{
				// The board is drawn without flushing so the prompt can be added before one flush
				// per frame.
				render (false);
				midlet.drawSoftKey (content, false, (animTick % 10) / 5 % 2);
				((GameCanvas) midlet).flushGraphics ();
			}
			animTick++;

			if (animTick >= 200)
				animTick = 0;
			frameTimer.sync ();
		}
		while (!done);
		trickEnding = false;
		((GameView) midlet).waitKeys (false);
		frameTimer.reset ();
	}


	/**
	 * Plays one game from table setup to the end result. Mode 2 makes seat 1 start, mode 0 redeals
	 * when the player has nothing playable, and the loop runs until an end state is confirmed, the
	 * menu exits, or the link is lost.
	 */
	public static final void playGame (int mode, int gameType, int playerCount)
	{
		Main.music.load ("/game.mid");
		initTable ();

		int firstPlayer = -1;
		boolean exit = false;

		if (mode == 2)
			firstPlayer = 1;

		/* Reset del tavolo di gioco */
		board.reset (gameType, playerCount, firstPlayer);
		if (mode == 0 && !board.havePlayable ())
			board.reset (gameType, playerCount, -1);

		// The level label is shown as flash text for every mode but 2 when the mode is 0 or a
		// flash is already counting.
		if (mode != 2 && (mode == 0 || flashTicks > -1))
			flashText = levelLabels[gameType];
		Main.restartRequested = false;
		frameTimer.reset ();
		boolean finished = false;
		int lastKeys = 0;
		do
		{
			frameTimer.tick ();
			int keyStates;

			// Keys act only when the bitmask changes, so holding a key counts as one press.
			if ((keyStates = ((GameView) midlet).getKeyStates ()) != lastKeys)
			{
				if (!board.gameOver[0])
				{
					/* 0x2000: menu key */
					if ((keyStates & 0x2000) != 0)
					{
						int selectedOption;
						if ((selectedOption = runMenu ()) == 3)
						{
							exit = true;
							break;
						}
						// Choice 4 asks for confirmation and then sets Main.quitRequested; when
						// declined the timer restarts so the game loop's timing starts fresh after
						// the prompt.
						if (selectedOption == 4)
						{
							/* Stampa il messaggio di conferma */
							if (MenuHelper.choose (logo, newGameText,
										 confirmPrompts, 0) == 1)
							{
								exit = true;
								Main.quitRequested = true;
								break;
							}
							frameTimer.reset ();
							frameTimer.tick ();
						}
					}
					if (!busy)
						handleKeys (keyStates);
				}
				else
				{
					/* Verifica se la partita e finita */
					if ((keyStates & 0x4000) != 0 &&
						(board.screenState == 7 ||
						 board.screenState == 8 ||
						 board.screenState == 9 ||
						 board.screenState == 10))
						finished = true;
				}
				lastKeys = keyStates;
			}
			if (!finished)
			{
				updateAnimations ();
				decayBanners ();
				// The board advances only when no pause remains and nothing is busy; while a pause
				// remains, each tick removes one.
				if (pauseTicks <= 0 && !busy)
				{
					/* Salta la logica dei turni se la partita e finita */
					if ((board.screenState != 9) &&
						(board.screenState != 7) &&
						(board.screenState != 8) &&
						(board.screenState != 10))
					{
						/* The linked game cannot continue without a connection */
						if (board.saveEnabled && !Main.linkAvailable)
							finished = true;

						board.updateState ();
						if ((board.screenState == 7) ||
							(board.screenState == 8) ||
							(board.screenState == 9) ||
							(board.screenState == 10))
							menuIndex = 1;
						// State 7 shows menuOne with track 2, state 8 menuTwo with track 1, state
						// 9 menuThree without music, and state 10 no overlay; all four set the
						// soft key to messages[1].
						if (board.screenState == 7)
						{
							overlayText = menuOne;
							Main.music.play (2, 1, PD.cfg[0]);
						}
						if (board.screenState == 8)
						{
							overlayText = menuTwo;
							Main.music.play (1, 1, PD.cfg[0]);
						}
						if (board.screenState == 9)
						{
							overlayText = menuThree;
						}
					}
				}
				else if (pauseTicks > 0)
				{
					pauseTicks--;
				}
				if (frameTimer.shouldDraw ())
				{
					render (true);
				}
				glowPhase += glowStep;
				if (glowPhase < 1 || glowPhase > 28)
					glowStep = -glowStep;
				animTick++;
				if (animTick >= 200)
					animTick = 0;
			}

			frameTimer.sync ();
		}
		while (!finished);

		// The lost-link message appears only when the game reached no end state, saveEnabled is
		// set and the loop was not left through the menu.
		if (board.screenState != 9 &&
			board.screenState != 7 &&
			board.screenState != 8 &&
			board.screenState != 10 &&
			board.saveEnabled && !exit &&
			!Main.linkAvailable)
		{
			/* The connection was lost during the game */
			MenuHelper.choose (logo, quitText, quitPrompt, 0);
		}
		if (board.saveEnabled && SaveStore.exists ())
		{
			SaveStore.delete ();
			Main.linkAvailable = false;
		}
		releaseTable ();

		((GameView) midlet).waitKeys (false);
		Main.music.stop ();
		if ((board.screenState == 9) ||
			(board.screenState == 7) ||
			(board.screenState == 8) ||
			(board.screenState == 10))
		{
			StatsLogger.logEvent ("PD.SAVEGAME");
			// Wins are counted in eight cells: state 7 uses 0 or 4 for local games and 2 or 6 for
			// linked ones, and state 8 uses 1 or 5 and 3 or 7, with the lower index when gameType
			// is 0. States 9 and 10 count nothing.
			if (board.screenState == 7)
				if (board.saveEnabled)
					PD.wins[(board.gameType == 0) ? 2 : 6]++;
				else
					PD.wins[(board.gameType == 0) ? 0 : 4]++;
			if (board.screenState == 8)
				if (board.saveEnabled)
					PD.wins[(board.gameType == 0) ? 3 : 7]++;
				else
					PD.wins[(board.gameType == 0) ? 1 : 5]++;
			Main.gameEnded = true;
			// A yes on the continue prompt sets Main.restartRequested, which was cleared when this
			// game started.
			if (MenuHelper.choose (logo, continueText, confirmPrompts, 0) == 1)
				Main.restartRequested = true;
		}
	}
}
