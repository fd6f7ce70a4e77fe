/*
 * Drives the Blast game through the running MIDlet with key presses and frame steps from Emu, and
 * reads or sets private state such as mode, popup and sound players through Emu.get. Each test
 * gets a fresh game from newGame or open, then uses board to swap in a hand-made grid before
 * shooting or calling settle directly. The assertions check grid contents, score, sounds that are
 * still playing and mode changes. The game is stopped after every test so the next one starts
 * clean.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blast (selector slot 0), played by keys through the real MIDlet. */
class BlastTest {
	/**
	 * Values of the game's mode field that the tests wait for or compare with mode().
	 */
	private static final int OPTIONS_MENU = 111, NEW_GAME = 107, LOAD_GAME = 109, HIGH_SCORES = 113;
	private BounceGame game;

	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * Steps one frame at a time for up to 600 frames, then asserts the condition, so a state that
	 * never comes fails the test instead of hanging it.
	 */
	static void until(Cond c) throws Exception {
		for (int i = 0; i < 600 && !c.ok(); i++) {
			Emu.frames(1);
		}
		assertTrue(c.ok());
	}

	int mode() throws Exception {
		return ((Number) Emu.get(game, "mode")).intValue();
	}

	/** Language, splashes, selector (Blast is first), options menu: the first item, or the next one with Down. */
	BlastScreen open(boolean fromStart, boolean next) throws Exception {
		if (fromStart) {
			Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
			assertEquals(0, Emu.get(game, "slot"));
			Emu.key(Emu.FIRE);
		}
		until(() -> mode() == OPTIONS_MENU);
		Emu.frames(20);
		if (next) {
			Emu.key(Emu.DOWN);
			Emu.frames(20);
		}
		Emu.key(Emu.FIRE);
		// The popup must first appear and then close; waiting only for a null popup could pass
		// before the screen had even made one.
		until(() -> game.currentScreen instanceof BlastScreen && Emu.get(game.currentScreen, "popup") != null);
		until(() -> Emu.get(game.currentScreen, "popup") == null);
		return (BlastScreen) game.currentScreen;
	}

	BlastScreen newGame() throws Exception {
		// start runs first as the argument, so the MIDlet is started in memory before open presses
		// the keys from the language screen onward.
		return open(start(true), false);
	}

	boolean start(boolean inMemory) throws Exception {
		game = Emu.start(null, inMemory);
		return true;
	}

	@AfterEach
	void stop() throws Exception {
		Emu.stop();
	}

	/** Rows top down; '.' empty, 0-5 hoodies, J joker, D doom, C copper, G granny, B bombster. */
	static void board(BlastScreen b, String... rows) {
		// The grid is indexed [column][row], with -1 for empty. Each character maps to its index
		// in "012345JDCGB", so 'J' gives 6, 'B' gives 10, and '.', which is absent, gives -1. Rows
		// shorter than COLS leave the rest of the row empty.
		int[][] g = new int[BlastScreen.COLS][BlastScreen.ROWS];
		for (int[] column : g) {
			Arrays.fill(column, -1);
		}
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				g[c][r] = "012345JDCGB".indexOf(rows[r].charAt(c));
			}
		}
		b.parity = 0;
		b.grid = g;
	}

	static int count(BlastScreen b) {
		int n = 0;
		for (int[] column : b.grid) {
			for (int v : column) {
				n += v >= 0 ? 1 : 0;
			}
		}
		return n;
	}

	static boolean playing(int id) throws Exception {
		// A sound counts as playing while the player slot for its id is non-null; an id below zero
		// is never playing.
		return id >= 0 && ((Object[]) Emu.get(GameCanvas.audio, "players"))[id] != null;
	}

	/** Fires the hoodie in the launcher and waits until it sticks. */
	static void shoot(BlastScreen b, int code) throws Exception {
		// The launcher's hoodie is set directly; the shot is null again once it has stuck, and two
		// more frames let the settling finish.
		b.current = code;
		Emu.key(Emu.FIRE);
		until(() -> b.shot == null);
		Emu.frames(2);
	}

	@Test
	void aimedShotBouncesOffTheWallAndSticks() throws Exception {
		BlastScreen b = newGame();
		assertTrue(playing((Integer) Emu.get(BlastScreen.class, "themeSoundID")));
		board(b, "1212121212");
		int next = b.next;
		Emu.hold(Emu.RIGHT, 40);
		assertEquals(15, b.aim);
		b.current = 0;
		Emu.key(Emu.FIRE);
		assertEquals(next, b.current);
		// The x position must fall at least once, which shows the shot turned back, and it must
		// come within 18 pixels of the grid's right edge.
		int maxX = 0, lastX = BlastScreen.launchX;
		boolean back = false;
		for (Sprite s; (s = b.shot) != null; Emu.frames(1)) {
			back |= s.position[0] < lastX;
			lastX = s.position[0];
			maxX = Math.max(maxX, lastX);
		}
		Emu.frames(2);
		assertTrue(back && maxX >= BlastScreen.originX + BlastScreen.COLS * BlastScreen.cellSize - 18, "off the right wall");
		// Ten hoodies plus the stuck shot make 11; they form no group, so nothing is blasted.
		assertEquals(11, count(b));
		assertEquals(0, b.lastBlasted);
		assertTrue(playing((Integer) Emu.get(BlastScreen.class, "stickSoundID")));
	}

	@Test
	void threeOfAColourBlastAndScore() throws Exception {
		BlastScreen b = newGame();
		// The zeros at columns 4 and 5 plus the shot make three: 3 × 10 = 30 points, and 10 + 1 −
		// 3 = 8 hoodies are left.
		board(b, "1212001212");
		shoot(b, 0);
		assertEquals(3, b.lastBlasted);
		assertEquals(30, b.score);
		assertEquals(8, count(b));
		assertEquals("000030", Emu.get(Emu.get(Emu.get(b, "scoreLabel"), "text"), "text"));
		assertTrue(playing((Integer) Emu.get(BlastScreen.class, "blastSoundID")));
		shoot(b, 2);
		assertEquals(2, b.grid[4][0]);
		assertEquals(0, b.lastBlasted, "two of a colour stay");
		assertEquals(9, count(b));
	}

	@Test
	void hoodiesLeftHangingFallAndScore() throws Exception {
		BlastScreen b = newGame();
		// The zeros at columns 4–6 plus the shot make 4 blasted (40 points). The 2 and 3 below
		// hang only from them, so both fall for another 40. fallCells is flat, so index 7 + 2·COLS
		// is column 7, row 2.
		board(b, "1.1.000.1.", "......2", ".......3");
		shoot(b, 0);
		assertEquals(4, b.lastBlasted);
		assertEquals(2, b.lastFallen);
		assertEquals(40 + 40, b.score);
		assertEquals(3, count(b));
		assertEquals(3, b.fallCells[7 + 2 * BlastScreen.COLS]);
	}

	/** The specials' rules, each on a board set up for it. */
	@Test
	void specialsFollowTheirRules() throws Exception {
		BlastScreen b = newGame();
		// joker: any colour, so it joins both pairs
		board(b, "00J11");
		b.score = 0;
		assertEquals(50, b.settle(2, 0));
		assertEquals(5, b.lastBlasted);
		// a joker on the board joins a group too
		board(b, "0J0");
		assertEquals(30, b.settle(2, 0));
		// bombster: itself and its neighbours, the doom too, but not the granny
		board(b, "1G23", "DB");
		assertEquals(30, b.settle(1, 1));
		assertEquals(BlastScreen.GRANNY, b.grid[1][0]);
		assertEquals(-1, b.grid[0][1]);
		assertEquals(1, b.grid[0][0]);
		assertEquals(3, b.grid[3][0]);
		// copper: his row but doom and granny
		board(b, "1111111111", "0D1.G2C");
		assertEquals(40, b.settle(6, 1));
		assertEquals(BlastScreen.DOOM, b.grid[1][1]);
		assertEquals(BlastScreen.GRANNY, b.grid[4][1]);
		assertEquals(12, count(b));
		// granny: freed when what holds her is blasted, she falls for 100
		board(b, "000", "..G");
		assertEquals(30 + 100, b.settle(0, 0));
		assertEquals(1, b.lastFreed);
		// doom: not blasted with a group beside it, but falls when cut loose (20)
		board(b, "000D", "D");
		assertEquals(30 + 20, b.settle(1, 0));
		assertEquals(BlastScreen.DOOM, b.grid[3][0]);
	}

	@Test
	void rowsComeDownAndReachingTheBottomEndsTheGame() throws Exception {
		BlastScreen b = newGame();
		board(b, "1", "2", "1", "2", "1", "2", "1", "2", "1", "2");
		// One shot short of a new row, so this shot brings one down: parity flips, the column of
		// ten shifts down one, and its last "2" reaches the bottom row.
		b.shots = b.shotsPerRow() - 1;
		shoot(b, 3);
		assertEquals(1, b.parity);
		assertEquals(3, b.grid[4][1]);
		assertTrue(b.grid[0][0] >= 0 && b.grid[BlastScreen.COLS - 2][0] >= 0, "a new row at the top");
		assertEquals(2, b.grid[0][BlastScreen.ROWS - 1]);
		assertTrue(b.gameOver);
		assertTrue(b.isDone());
		until(() -> mode() == OPTIONS_MENU);
		assertNull(game.suspendedScreen);
	}

	@Test
	void pauseWithZeroAndContinue() throws Exception {
		BlastScreen b = newGame();
		board(b, "1212121212");
		b.current = 0;
		Emu.key(Emu.FIRE);
		// '0' pauses with the shot still in flight; it does not move while paused and finishes
		// sticking after Fire continues.
		Emu.key('0');
		assertEquals(OPTIONS_MENU, mode());
		assertSame(b, game.suspendedScreen);
		int y = b.shot.position[1];
		Emu.frames(20);
		assertEquals(y, b.shot.position[1]);
		Emu.key(Emu.FIRE);
		until(() -> mode() == NEW_GAME);
		assertSame(b, game.currentScreen);
		until(() -> b.shot == null);
		assertEquals(11, count(b));
	}

	@Test
	void savedGameIsContinuedAfterARestart() throws Exception {
		// The wiped, non-memory store keeps the save across Emu.stop. The second open presses Down
		// to pick the item after the first; 10 + 3 + 1 + 1 shot = 15.
		Emu.wipe();
		BlastScreen b = open(start(false), false);
		board(b, "1212121212", "345", "J");
		b.score = 123;
		b.level = 2;
		int[][] grid = b.grid;
		int current = b.current, next = b.next;
		Emu.key('0');
		assertEquals(OPTIONS_MENU, mode());
		assertEquals(123, MenuScreen.openRecordStreamByName("Blast").readInt());
		Emu.stop();
		BlastScreen c = open(start(false), true);
		assertEquals(LOAD_GAME, mode());
		assertNotSame(b, c);
		assertEquals(123, c.score);
		assertEquals(2, c.level);
		assertEquals(current, c.current);
		assertEquals(next, c.next);
		assertArrayEquals(grid, c.grid);
		shoot(c, 5);
		assertEquals(15, count(c));
	}

	@Test
	void gameOverEntersTheNameAndTheBestScore() throws Exception {
		BlastScreen b = newGame();
		board(b, "....1", "....2", "....1", "....2", "....1", "....2", "....1", "....2", "....1", "....2");
		b.score = 1234;
		shoot(b, 0);
		assertTrue(b.gameOver);
		until(() -> mode() == MenuScreen.MODE_NEW_HIGH_SCORE);
		// From an empty name the first Up gives "A" and the second cycles to "B"; '#' confirms the
		// entry.
		Emu.keys(Emu.UP, Emu.UP, '#');
		assertEquals(HIGH_SCORES, mode());
		HighScoreScreen table = (HighScoreScreen) Emu.get(game, "gameState");
		int i = 0;
		// Column 0 of the table holds Blast's scores; the new score is found by its value.
		while (((int[][]) Emu.get(table, "scores"))[0][i] != 1234) {
			i++;
		}
		assertEquals("B", ((String[][]) Emu.get(table, "names"))[0][i]);
		Emu.key(Emu.FIRE);
		assertEquals(1234, ((int[]) Emu.get(game, "savedScores"))[0]);
	}

	/** The options menu's shared image pool is refilled after clear(). */
	@Test
	void optionsMenuPoolIsRefilledAfterClear() throws Exception {
		start(true);
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.FIRE);
		until(() -> mode() == OPTIONS_MENU);
		// clear empties the shared static pool, and preloadImages(3) must put three images back
		// into it.
		CarouselMenu menu = (CarouselMenu) Emu.get(game, "optionsMenu");
		menu.clear();
		menu.preloadImages(3);
		assertEquals(3, ((java.util.Vector<?>) Emu.get(CarouselMenu.class, "pool")).size());
	}
}
