import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Blast game screen (slot 0): a bubble shooter. The arrow (Pointer) is turned
 * with left and right, fire shoots the next hoodie; it flies (MotionController,
 * bouncing off the side walls) and sticks to the hoodies hanging from the top.
 * Three or more of one colour that touch are blasted, hoodies cut loose fall.
 * Every few shots a new row pushes in at the top; a hoodie on the bottom row
 * ends the game. Sprite sheet layout values are static so other classes can
 * read them.
 */
public final class BlastScreen extends BaseScreen {

	// tile codes: 0-5 hoodies, then the specials
	public static final int JOKER = 6;
	public static final int DOOM = 7;
	public static final int COPPER = 8;
	public static final int GRANNY = 9;
	public static final int BOMBSTER = 10;

	// the board: a hex grid, shifted rows hold one cell less
	public static final int COLS = 10;
	public static final int ROWS = 11;

	private static final int START_ROWS = 5;
	private static final int LEVEL_BLASTS = 40;
	private static final int SPEED = 7;
	private static final int FALL_SPEED = 4;
	private static final int AIM_STEP = 2;
	private static final int AIM_MIN = 15;
	private static final int AIM_MAX = 165;

	private static final short TAG_LEVEL = 3;
	private static final short TAG_END = 20;

	public static Animation[] tiles;
	public static Animation bonusTile;

	public static int blastFrameWidth;
	public static int blastFrameHeight;
	public static int bombsterX;
	public static int bombsterY;
	public static int bombsterWidth;
	public static int bombsterHeight;

	// cell pitch, left/top of the board, centre of the launcher
	public static int cellSize;
	public static int originX;
	public static int originY;
	public static int launchX;
	public static int launchY;

	private static int themeSoundID = -1;
	private static int shootSoundID = -1;
	private static int bounceSoundID = -1;
	private static int stickSoundID = -1;
	private static int blastSoundID = -1;
	private static int fallSoundID = -1;
	private static int levelupSoundID = -1;
	private static int gameoverSoundID = -1;

	static {
		blastFrameWidth = 12;
		blastFrameHeight = 12;
		bombsterX = 0;
		bombsterY = 24;
		bombsterWidth = 12;
		bombsterHeight = 12;

		cellSize = 12;
		// Centres the board on a 128 px wide screen: (128 - 10 * 12) / 2 = 4, so the board spans x
		// 4 to 124.
		originX = (128 - COLS * cellSize) / 2;
		originY = 12;
		launchX = 64;
		launchY = 152;
	}

	/** grid[column][row], tile code or -1 for an empty cell */
	public int[][] grid;
	/** 0 or 1: which rows are shifted right by half a cell (flips when a row pushes in) */
	public int parity;

	public int score;
	public int level;
	/** shots since the last row pushed in */
	public int shots;
	/** hoodies blasted towards the next level */
	public int blasted;
	/** the hoodie in the launcher and the next one */
	public int current;
	public int next;
	/** aim in degrees, 90 is straight up */
	public int aim;
	public boolean gameOver;

	/** the hoodie in flight, or null */
	public Sprite shot;
	public int shotCode;
	private MotionController mover;
	private int shotVx;

	/** what the last settle() removed: counts, and the codes by cell (-1 none) */
	public int lastBlasted;
	public int lastFallen;
	public int lastFreed;
	public int[] blastCells;
	public int[] fallCells;

	private Sprite[] cells;
	private Sprite launcher;
	private Sprite nextSprite;
	private Pointer arrow;
	private NumberLabel scoreLabel;
	private NumberLabel levelLabel;

	private static int[] boardColor = new int[] { 0, 0, 48 };

	public BlastScreen(MenuScreen menu) {
		super(menu);
	}

	public void init() {
		GameCanvas.initSineTable();
		try {
			Image img = GameCanvas.createImage("blast.png");
			int sheetX = 0;
			int sheetY = 0;
			// Slots 0-9 come from the sheet in reading order, wrapping to the next strip when a
			// frame would start at or past the image width.
			tiles = new Animation[11];
			for (int i = 0; i < 10; i++) {
				tiles[i] = new Animation(img, sheetX, sheetY, blastFrameWidth, blastFrameHeight, 1);
				if ((sheetX += blastFrameWidth) >= img.getWidth()) {
					sheetX = 0;
					sheetY += blastFrameHeight;
				}
			}
			bonusTile = new Animation(img, bombsterX, bombsterY, bombsterWidth, bombsterHeight, 2);
			bonusTile.setFrameDelay(2);
			// BOMBSTER is 10, the one slot the loop above leaves empty; it gets the two-frame
			// bonus animation.
			tiles[BOMBSTER] = bonusTile;
		} catch (Exception e) {
			e.printStackTrace();
		}

		themeSoundID = screen.loadSound("theme");
		shootSoundID = screen.loadSound("shoot");
		bounceSoundID = screen.loadSound("bounce");
		stickSoundID = screen.loadSound("stick");
		blastSoundID = screen.loadSound("blast");
		fallSoundID = screen.loadSound("fall");
		levelupSoundID = screen.loadSound("levelup");
		gameoverSoundID = screen.loadSound("gameover");
	}

	// ---- screen API ----

	public void startNew() {
		score = 0;
		level = 1;
		shots = 0;
		blasted = 0;
		parity = 0;
		gameOver = false;
		grid = new int[COLS][ROWS];
		fillRows(START_ROWS);
		current = randomShot();
		next = randomShot();
		startGame();
	}

	public void loadGame() throws Exception {
		readRecord(screen.openRecordStream(), true);
		startGame();
	}

	public void readState(DataInputStream in) throws IOException {
		readRecord(in, false);
	}

	public void setPaused(boolean paused) {
		if (paused) {
			// endGame() resets the record, so only a running game is written back.
			if (!gameOver && grid != null) {
				saveState();
			}
			GameCanvas.audio.release();
			return;
		}
		refreshPanel();
		playTheme();
	}

	public int getScore() {
		if (state == -1) {
			return 0;
		}
		return score;
	}

	public void playTheme() {
		if (!gameOver) {
			MenuScreen.playSound(themeSoundID, 0);
		}
	}

	public boolean isDone() {
		return gameOver;
	}

	public void releaseResources() {
		// tiles stay: BounceGame's instruction pages reuse them
		cells = null;
	}

	public void returnToMenu() {
		screen.markSwitchPending();
	}

	public boolean updateGame() {
		if (gameOver || grid == null) {
			return true;
		}
		// Left raises the angle: above 90 the cosine is negative and the shot heads left.
		if (screen.isKeyDown(Canvas.LEFT)) {
			turn(AIM_STEP);
		}
		if (screen.isKeyDown(Canvas.RIGHT)) {
			turn(-AIM_STEP);
		}
		if (shot != null) {
			moveShot();
		}
		return true;
	}

	public void keyPressed(int keyCode) {
		if (gameOver || grid == null) {
			return;
		}
		// left and right turn the arrow in updateGame() while they are held
		switch (keyCode) {
		case 1:
		case 8:
		case 50:
		case 53:
			fire();
			break;
		case 15:
		case 17:
			screen.pause();
			break;
		}
	}

	public void keyReleased(int keyCode) {
	}

	public Backdrop createBackdrop() {
		return new RectWidget(0, 0, GameCanvas.width, GameCanvas.height);
	}

	public void onSpriteFinished(Sprite sprite) {
		// Popups are matched by the tag given to showPopup(): the level popup just closes, the
		// game-over one leaves the screen.
		switch (sprite.timers[2]) {
		case TAG_LEVEL:
			dismissPopup();
			break;
		case TAG_END:
			returnToMenu();
			break;
		}
	}

	// ---- play ----

	private void startGame() {
		cells = new Sprite[COLS * ROWS];
		setBackground(GameCanvas.colorBlack);

		RectWidget board = new RectWidget(0, 0, COLS * cellSize, ROWS * cellSize);
		board.setBackground(boardColor);
		addChild(new Sprite(originX, originY, new Animation(board)), 1);

		RectWidget line = new RectWidget(0, 0, COLS * cellSize, 1);
		line.setBackground(GameCanvas.colorRed);
		// The red line sits just under the last row; reachedBottom() ends the game when a hoodie
		// occupies that row.
		addChild(new Sprite(originX, originY + ROWS * cellSize, new Animation(line)), 2);

		launcher = new Sprite(launchX, launchY, tiles[current]);
		addChild(launcher, 35);
		// The next hoodie is shown at the centre of the first column, level with the launcher.
		nextSprite = new Sprite(originX + cellSize / 2, launchY, tiles[next]);
		addChild(nextSprite, 35);

		// Arrow points relative to the launcher: tip 20 px out along x, barbs 9 px out and 4 px to
		// either side; turn() rotates them to the aim.
		arrow = new Pointer(20, 0, 9, -4, 9, 4);
		arrow.color = GameCanvas.colorYellow;
		addChild(new Sprite(launchX, launchY, new Animation(arrow)), 40);
		aim = 90;
		// turn(0) leaves aim at 90 and only rotates the points into place.
		turn(0);

		scoreLabel = new NumberLabel(screen.getPropertyOr("G_SCORE", "score"), 6);
		scoreLabel.setLeft(2);
		scoreLabel.setTop(1);
		addChild(scoreLabel, 50);
		levelLabel = new NumberLabel(screen.getPropertyOr("G_LEVEL", "level"), 2);
		levelLabel.setRight(MenuScreen.gameWidth - 2);
		levelLabel.setTop(1);
		addChild(levelLabel, 50);

		showBoard();
		showLabels();
		showLevel();
		playTheme();
	}

	private void turn(int step) {
		aim += step;
		// Aim stays within 15 to 165 degrees, so a shot always has some upward speed.
		if (aim < AIM_MIN) {
			aim = AIM_MIN;
		}
		if (aim > AIM_MAX) {
			aim = AIM_MAX;
		}
		int angle = GameCanvas.degreesToRadians(GameCanvas.toFixed(aim));
		int cos = GameCanvas.fixedCos(angle);
		int sin = GameCanvas.fixedSin(angle);
		// Each turn rotates the fixed-point originals in fixedXs and fixedYs, so repeated turns
		// add no rounding drift. Screen y grows downward, hence the signs: at aim 90 (cos 0, sin
		// 1) the tip (20, 0) lands at (0, -20), straight up.
		for (int i = 0; i < 3; i++) {
			arrow.xs[i] = GameCanvas.fixedToIntRounded(GameCanvas.fixedMul(arrow.fixedXs[i], cos)
					+ GameCanvas.fixedMul(arrow.fixedYs[i], sin));
			arrow.ys[i] = GameCanvas.fixedToIntRounded(GameCanvas.fixedMul(arrow.fixedYs[i], cos)
					- GameCanvas.fixedMul(arrow.fixedXs[i], sin));
		}
	}

	/** Shoots the hoodie in the launcher along the aim */
	public void fire() {
		if (shot != null || gameOver || grid == null) {
			return;
		}
		// The launcher hoodie flies, the next one moves up and a fresh one is drawn.
		shotCode = current;
		current = next;
		next = randomShot();
		showQueue();

		shot = new Sprite(launchX, launchY, tiles[shotCode]);
		mover = new MotionController(shot);
		int angle = GameCanvas.degreesToRadians(GameCanvas.toFixed(aim));
		// shotVx keeps the launch value; moveShot() compares the mover's value against it to spot
		// a bounce.
		shotVx = GameCanvas.fixedCos(angle) * SPEED;
		mover.setAttribute(1105022, shotVx);
		// Negated so the shot rises; the falling hoodies in stick() get a positive value here.
		mover.setAttribute(1105023, 0 - GameCanvas.fixedSin(angle) * SPEED);
		// The shot's centre is held between the centres of the outer columns: 4 + 6 = 10 and 4 +
		// 120 - 6 = 118 with the static layout.
		mover.setAttribute(1105024, GameCanvas.toFixed(originX + cellSize / 2));
		mover.setAttribute(1105025, GameCanvas.toFixed(originX + COLS * cellSize - cellSize / 2));
		mover.setAttribute(3, 1);
		mover.setAttribute(4, 8);
		shot.setHorizontalEffect(mover);
		addChild(shot, 30);
		MenuScreen.playSound(shootSoundID, 1);
	}

	private void moveShot() {
		int vx = mover.getAttribute(1105022);
		// A change of the mover's x speed is taken as a wall bounce; the new value becomes the
		// reference for the next one.
		if (vx != shotVx) {
			shotVx = vx;
			MenuScreen.playSound(bounceSoundID, 1);
		}
		// Checked every update; the shot sticks at the first position where it touches, then snaps
		// to the nearest held cell.
		if (touches(shot.position[0], shot.position[1])) {
			stick(shot.position[0], shot.position[1]);
		}
	}

	private void stick(int x, int y) {
		int cell = snapCell(x, y);
		// The shot is cleared before endGame() runs, so endGame() does not kill it a second time.
		shot.kill();
		shot = null;
		mover = null;
		// -1 means no free cell touches a hoodie or lies in the top row.
		if (cell < 0) {
			endGame();
			return;
		}
		int c = cell % COLS;
		int r = cell / COLS;
		grid[c][r] = shotCode;
		// settle() fills blastCells and fallCells, which the loop below turns into effects; the
		// board sprites are rebuilt afterwards by showBoard().
		settle(c, r);

		for (int i = 0; i < COLS * ROWS; i++) {
			if (blastCells[i] >= 0) {
				Sprite blastSprite = new Sprite(cellX(i % COLS, i / COLS), cellY(i / COLS), tiles[blastCells[i]]);
				blastSprite.setBlink(2);
				blastSprite.setTimer((short) 12);
				addChild(blastSprite, 20);
			}
			if (fallCells[i] >= 0) {
				Sprite fallSprite = new Sprite(cellX(i % COLS, i / COLS), cellY(i / COLS), tiles[fallCells[i]]);
				MotionController fallMover = new MotionController(fallSprite);
				fallMover.setAttribute(1105023, GameCanvas.toFixed(FALL_SPEED));
				fallMover.setAttribute(3, 1);
				fallSprite.setHorizontalEffect(fallMover);
				fallSprite.setLimits(0, 0, GameCanvas.width, MenuScreen.gameHeight + cellSize);
				fallSprite.setEdgeMode((byte) 19);
				addChild(fallSprite, 20);
			}
		}
		// One sound per shot: a fall outranks a blast, a blast outranks a plain stick.
		if (lastFallen > 0) {
			MenuScreen.playSound(fallSoundID, 1);
		} else if (lastBlasted > 0) {
			MenuScreen.playSound(blastSoundID, 1);
		} else {
			MenuScreen.playSound(stickSoundID, 1);
		}

		// A cleared board refills to the start rows and counts as a level; the row push and the
		// blast level check wait for a later shot.
		if (isCleared()) {
			fillRows(START_ROWS);
			shots = 0;
			levelUp();
		} else {
			// shots resets at each push and blasted keeps the excess over 40, so at most one level
			// is gained per shot.
			if (++shots >= shotsPerRow()) {
				shots = 0;
				pushRow();
			}
			if (blasted >= LEVEL_BLASTS) {
				blasted -= LEVEL_BLASTS;
				levelUp();
			}
		}
		showBoard();
		showLabels();
		// Checked last, so a row pushed in on this shot can end the game too.
		if (reachedBottom()) {
			endGame();
		}
	}

	private void levelUp() {
		level++;
		MenuScreen.playSound(levelupSoundID, 1);
		showLevel();
		// Each new level is saved, so a loaded game resumes from it.
		saveState();
	}

	private void endGame() {
		gameOver = true;
		if (shot != null) {
			shot.kill();
			shot = null;
		}
		MenuScreen.playSound(gameoverSoundID, 1);
		// The saved game is dropped, so a finished game cannot be loaded again.
		screen.resetRecord();
		showPopup(screen.getPropertyOr("G_GAME_OVER", "game over"), TAG_END, 48);
	}

	private void showLevel() {
		showPopup(screen.getPropertyOr("G_LEVEL", "level") + " " + level, TAG_LEVEL, 48);
	}

	private void showBoard() {
		// The whole board is rebuilt from grid after every change, rather than patched.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null) {
				cells[i].kill();
				cells[i] = null;
			}
		}
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < columns(r); c++) {
				if (grid[c][r] >= 0) {
					cells[r * COLS + c] = new Sprite(cellX(c, r), cellY(r), tiles[grid[c][r]]);
					addChild(cells[r * COLS + c], 10);
				}
			}
		}
	}

	private void showQueue() {
		launcher.setScene(tiles[current]);
		nextSprite.setScene(tiles[next]);
	}

	private void showLabels() {
		scoreLabel.setValue(score);
		levelLabel.setValue(level);
	}

	// ---- rules ----

	/** Number of hoodie colours in play */
	public int colours() {
		// Level 1 plays with 4 colours, level 2 with 5, level 3 on with all 6.
		return Math.min(6, 3 + level);
	}

	/** Shots between two rows pushing in */
	public int shotsPerRow() {
		// Level 1 pushes a row every 8 shots; from level 6 on, every 3.
		return Math.max(3, 9 - level);
	}

	/** A hoodie for the launcher: now and then a joker, bombster or copper */
	public int randomShot() {
		// The special chance is 4 + 2 * level: 6 at level 1, capped at 30 from level 13. Shots are
		// never doom or granny.
		if (GameCanvas.chance(Math.min(30, 4 + 2 * level))) {
			switch (GameCanvas.randomInt(3)) {
			case 0:
				return JOKER;
			case 1:
				return BOMBSTER;
			default:
				return COPPER;
			}
		}
		return GameCanvas.randomInt(colours());
	}

	/** A hoodie for a new board row: now and then a joker, doom or granny */
	public int randomCell() {
		// The chance is 2 * level, capped at 20 from level 10. New rows never hold a bombster or
		// copper.
		if (GameCanvas.chance(Math.min(20, 2 * level))) {
			switch (GameCanvas.randomInt(3)) {
			case 0:
				return JOKER;
			case 1:
				return DOOM;
			default:
				return GRANNY;
			}
		}
		return GameCanvas.randomInt(colours());
	}

	public boolean isShifted(int row) {
		// With parity 0 the odd rows are shifted. pushRow() flips parity as the rows move down
		// one, so every row keeps its shift.
		return ((row + parity) & 1) == 1;
	}

	public int columns(int row) {
		// The last column (index 9) of a shifted row stays -1: pushRow() and fillRows() write -1
		// there.
		return isShifted(row) ? COLS - 1 : COLS;
	}

	public boolean isCell(int c, int r) {
		return r >= 0 && r < ROWS && c >= 0 && c < columns(r);
	}

	/** Centre of a cell, in screen coordinates */
	public int cellX(int c, int r) {
		// Example with the static layout: column 0 is centred at x 10 on a plain row, at x 16 on a
		// shifted one.
		return originX + c * cellSize + cellSize / 2 + (isShifted(r) ? cellSize / 2 : 0);
	}

	public int cellY(int r) {
		return originY + r * cellSize + cellSize / 2;
	}

	/** Fills out with the indices (row * COLS + column) of the up to 6 cells touching (c, r) */
	public int neighbours(int c, int r, int[] out) {
		// Rows above and below are offset by half a cell: from a shifted row they meet columns c
		// and c + 1, from a plain row c - 1 and c. Cells off the board are skipped, so n may be
		// under 6; out needs room for 6.
		int n = 0;
		int left = isShifted(r) ? c : c - 1;
		n = addCell(c - 1, r, out, n);
		n = addCell(c + 1, r, out, n);
		n = addCell(left, r - 1, out, n);
		n = addCell(left + 1, r - 1, out, n);
		n = addCell(left, r + 1, out, n);
		n = addCell(left + 1, r + 1, out, n);
		return n;
	}

	private int addCell(int c, int r, int[] out, int n) {
		if (isCell(c, r)) {
			out[n++] = r * COLS + c;
		}
		return n;
	}

	/** Marks the cells joined to (c, r) through hoodies of the colour or jokers; returns their number */
	public int findGroup(int c, int r, int colour, boolean[] mark) {
		// Each cell is marked before it is pushed, so it is pushed at most once and COLS * ROWS
		// stack slots suffice.
		int[] stack = new int[COLS * ROWS];
		int[] near = new int[6];
		int top = 0;
		int count = 0;
		// The start cell counts whatever its own code; its neighbours must be the colour or
		// jokers.
		stack[top++] = r * COLS + c;
		mark[r * COLS + c] = true;
		while (top > 0) {
			int i = stack[--top];
			count++;
			int n = neighbours(i % COLS, i / COLS, near);
			for (int k = 0; k < n; k++) {
				int j = near[k];
				int v = grid[j % COLS][j / COLS];
				if (!mark[j] && (v == colour || v == JOKER)) {
					mark[j] = true;
					stack[top++] = j;
				}
			}
		}
		return count;
	}

	/**
	 * Marks what the hoodie that just stuck at (c, r) blasts; returns the number marked.
	 * A hoodie: its group, if 3 or more. A joker: every group of 3 or more it makes with any colour.
	 * A bombster: itself and its neighbours, but not a granny. A copper: his whole row but doom and granny.
	 */
	public int markBlast(int c, int r, boolean[] mark) {
		int code = grid[c][r];
		switch (code) {
		case BOMBSTER:
			int[] near = new int[6];
			int n = neighbours(c, r, near);
			// The bombster itself always goes; a neighbour only if occupied and not a granny.
			mark[r * COLS + c] = true;
			for (int k = 0; k < n; k++) {
				int v = grid[near[k] % COLS][near[k] / COLS];
				if (v >= 0 && v != GRANNY) {
					mark[near[k]] = true;
				}
			}
			break;
		case COPPER:
			// The copper sits in this row, so it always goes too.
			for (int x = 0; x < columns(r); x++) {
				if (grid[x][r] >= 0 && grid[x][r] != DOOM && grid[x][r] != GRANNY) {
					mark[r * COLS + x] = true;
				}
			}
			break;
		// Doom and granny blast nothing; randomShot() never shoots them.
		case DOOM:
		case GRANNY:
			break;
		default:
			// A hoodie only tries its own colour; a joker tries all six. Each colour gets a fresh
			// array, since findGroup() skips marked cells and a joker must be able to join more
			// than one group.
			for (int colour = 0; colour < 6; colour++) {
				if (code != JOKER && code != colour) {
					continue;
				}
				boolean[] group = new boolean[COLS * ROWS];
				if (findGroup(c, r, colour, group) >= 3) {
					for (int i = 0; i < group.length; i++) {
						mark[i] |= group[i];
					}
				}
			}
			break;
		}
		// Counts the whole array, so mark must come in empty.
		int count = 0;
		for (int i = 0; i < mark.length; i++) {
			if (mark[i]) {
				count++;
			}
		}
		return count;
	}

	/** Marks the hoodies that no chain of hoodies holds to the top row; returns their number */
	public int markLoose(boolean[] mark) {
		boolean[] held = new boolean[COLS * ROWS];
		int[] stack = new int[COLS * ROWS];
		int[] near = new int[6];
		int top = 0;
		// Every hoodie in the top row holds; holding spreads through touching hoodies of any code.
		for (int c = 0; c < columns(0); c++) {
			if (grid[c][0] >= 0) {
				held[c] = true;
				stack[top++] = c;
			}
		}
		while (top > 0) {
			int i = stack[--top];
			int n = neighbours(i % COLS, i / COLS, near);
			for (int k = 0; k < n; k++) {
				int j = near[k];
				if (!held[j] && grid[j % COLS][j / COLS] >= 0) {
					held[j] = true;
					stack[top++] = j;
				}
			}
		}
		int count = 0;
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < columns(r); c++) {
				if (grid[c][r] >= 0 && !held[r * COLS + c]) {
					mark[r * COLS + c] = true;
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Applies the rules to the hoodie that just stuck at (c, r): blasts (10 each),
	 * then the hoodies cut loose fall (20 each, a freed granny 100). Returns the points.
	 */
	public int settle(int c, int r) {
		blastCells = new int[COLS * ROWS];
		fallCells = new int[COLS * ROWS];
		for (int i = 0; i < COLS * ROWS; i++) {
			blastCells[i] = -1;
			fallCells[i] = -1;
		}
		lastFallen = 0;
		lastFreed = 0;
		boolean[] mark = new boolean[COLS * ROWS];
		// If nothing blasted, the shot only added a hoodie and none can have come loose, so the
		// fall check is skipped and both cell arrays stay all -1.
		lastBlasted = markBlast(c, r, mark);
		if (lastBlasted == 0) {
			return 0;
		}
		removeMarked(mark, blastCells);
		mark = new boolean[COLS * ROWS];
		lastFallen = markLoose(mark);
		removeMarked(mark, fallCells);
		for (int i = 0; i < COLS * ROWS; i++) {
			if (fallCells[i] == GRANNY) {
				lastFreed++;
			}
		}
		blasted += lastBlasted;
		// Example: 4 blasted and 3 fallen, one of them a granny: 40 + 40 + 100 = 180. Only blasted
		// hoodies count towards the next level.
		int points = 10 * lastBlasted + 20 * (lastFallen - lastFreed) + 100 * lastFreed;
		score += points;
		return points;
	}

	private void removeMarked(boolean[] mark, int[] removed) {
		for (int i = 0; i < mark.length; i++) {
			if (mark[i]) {
				// The code is kept before the cell is cleared, for the blast and fall effects.
				removed[i] = grid[i % COLS][i / COLS];
				grid[i % COLS][i / COLS] = -1;
			}
		}
	}

	/** True if the hoodie in flight at (x, y) touches the top or a hoodie */
	public boolean touches(int x, int y) {
		// The top wall: the shot's top edge is at or above the top of the board.
		if (y - cellSize / 2 <= originY) {
			return true;
		}
		// Centres closer than cellSize - 2, 10 px with the static layout, count as touching.
		int touchDistanceSq = (cellSize - 2) * (cellSize - 2);
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < columns(r); c++) {
				if (grid[c][r] >= 0) {
					int dx = cellX(c, r) - x;
					int dy = cellY(r) - y;
					if (dx * dx + dy * dy < touchDistanceSq) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The free cell nearest to (x, y) that is in the top row or touches a hoodie; -1 if none */
	public int snapCell(int x, int y) {
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		int[] near = new int[6];
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < columns(r); c++) {
				if (grid[c][r] >= 0) {
					continue;
				}
				// A free cell qualifies if it is in the top row or any neighbour holds a hoodie.
				boolean held = r == 0;
				int n = neighbours(c, r, near);
				for (int k = 0; k < n && !held; k++) {
					held = grid[near[k] % COLS][near[k] / COLS] >= 0;
				}
				int dx = cellX(c, r) - x;
				int dy = cellY(r) - y;
				// Strict <: on a tie the first cell in row order wins.
				if (held && dx * dx + dy * dy < bestDistance) {
					bestDistance = dx * dx + dy * dy;
					best = r * COLS + c;
				}
			}
		}
		return best;
	}

	/** Moves every row down one and fills the top row with new hoodies */
	public void pushRow() {
		// Runs bottom up so each row is copied before it is overwritten; the old bottom row is
		// dropped. All COLS columns move, including the empty last cell of shifted rows.
		for (int r = ROWS - 1; r > 0; r--) {
			for (int c = 0; c < COLS; c++) {
				grid[c][r] = grid[c][r - 1];
			}
		}
		parity ^= 1;
		for (int c = 0; c < COLS; c++) {
			// columns(0) is read after the flip, so the new top row gets the opposite shift of the
			// old one.
			grid[c][0] = c < columns(0) ? randomCell() : -1;
		}
	}

	/** Empties the board and fills its top rows */
	public void fillRows(int rows) {
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				// Uses the current parity; startNew() sets it to 0 first.
				grid[c][r] = r < rows && c < columns(r) ? randomCell() : -1;
			}
		}
	}

	public boolean isCleared() {
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				if (grid[c][r] >= 0) {
					return false;
				}
			}
		}
		return true;
	}

	/** True if a hoodie sits on the bottom row, on the line */
	public boolean reachedBottom() {
		// Row ROWS - 1 is the row just above the red line.
		for (int c = 0; c < COLS; c++) {
			if (grid[c][ROWS - 1] >= 0) {
				return true;
			}
		}
		return false;
	}

	// ---- saved game ----

	// record: int score, level, shots, blasted, parity, current, next; COLS * ROWS bytes of grid, row by row
	private void saveState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(score);
			out.writeInt(level);
			out.writeInt(shots);
			out.writeInt(blasted);
			out.writeInt(parity);
			// a hoodie in flight goes back into the launcher
			out.writeInt(shot != null ? shotCode : current);
			out.writeInt(shot != null ? current : next);
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					// Codes -1 to 10 fit a byte, and readByte() sign-extends, so -1 reads back as
					// -1. The row-by-row order must match readRecord().
					out.writeByte(grid[c][r]);
				}
			}
			out.close();
			screen.saveRecord(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole record and checks it before touching any field; with apply false it only
	 * validates, as readState() does. Any bad value throws IOException.
	 */
	private void readRecord(DataInputStream in, boolean apply) throws IOException {
		int savedScore = in.readInt();
		int savedLevel = in.readInt();
		int savedShots = in.readInt();
		int savedBlasted = in.readInt();
		int savedParity = in.readInt();
		int savedCurrent = in.readInt();
		int savedNext = in.readInt();
		int[][] savedGrid = new int[COLS][ROWS];
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				savedGrid[c][r] = in.readByte();
				if (savedGrid[c][r] < -1 || savedGrid[c][r] > BOMBSTER) {
					throw new IOException("bad cell");
				}
			}
		}
		in.close();
		if (savedScore < 0 || savedLevel < 1 || savedShots < 0 || savedBlasted < 0
				|| (savedParity & ~1) != 0 || savedCurrent < 0 || savedCurrent > BOMBSTER
				|| savedNext < 0 || savedNext > BOMBSTER) {
			throw new IOException("bad record");
		}
		if (apply) {
			score = savedScore;
			level = savedLevel;
			shots = savedShots;
			blasted = savedBlasted;
			parity = savedParity;
			current = savedCurrent;
			next = savedNext;
			grid = savedGrid;
			gameOver = false;
		}
	}
}
