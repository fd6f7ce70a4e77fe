import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Drop (ColumnsLevel): played by keys through the real MIDlet, plus the line rules. */
class DropTest {
	static final int R = 0, G = 1, B = 2, Y = 3, P = 4, C = 5, E = -1;
	static BounceGame g;
	static ColumnsLevel d;

	@AfterEach
	void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof MenuMIDlet) {
			Emu.stop();
		}
	}

	/** Presses a key until the condition holds (the menus ignore keys while they animate). */
	static void press(int key, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 20 && !done.call(); i++) {
			Emu.key(key);
			waitFor(10, done);
		}
		assertTrue(done.call());
	}

	/** Lets up to n frames run until the condition holds. */
	static boolean waitFor(int n, Callable<Boolean> done) throws Exception {
		long until = System.currentTimeMillis() + n * 100L;
		for (int end = Emu.frame() + n; !done.call() && Emu.frame() < end && System.currentTimeMillis() < until;) {
			Thread.sleep(2);
		}
		return done.call();
	}

	static int mode() throws Exception {
		return (Integer) Emu.get(g, "mode");
	}

	/** Starts the MIDlet, picks Drop in the selector and opens its options menu. */
	static void toDropMenu(boolean inMemory) throws Exception {
		g = Emu.start(null, inMemory);
		press(Emu.FIRE, () -> mode() == 103);
		press(Emu.LEFT, () -> g.slot == 2);
		press(Emu.FIRE, () -> mode() == 111);
	}

	/** Picks an options menu item (0 new game, 1 continue game) and waits for the game. */
	static ColumnsLevel play(int item) throws Exception {
		CarouselMenu menu = (CarouselMenu) Emu.get(g, "optionsMenu");
		press(Emu.DOWN, () -> menu.getSelectedItemType() == item);
		press(Emu.FIRE, () -> g.currentScreen instanceof ColumnsLevel && ((ColumnsLevel) g.currentScreen).piece != null);
		return d = (ColumnsLevel) g.currentScreen;
	}

	static void newGame() throws Exception {
		toDropMenu(true);
		play(0);
	}

	/** Empties the board, then puts tiles at x, y, tile, x, y, tile... */
	static void board(int... xyt) {
		for (int[] column : d.grid) {
			java.util.Arrays.fill(column, E);
		}
		for (int i = 0; i < xyt.length; i += 3) {
			d.grid[xyt[i]][xyt[i + 1]] = xyt[i + 2];
		}
	}

	/** Gives the falling column these tiles (bottom first), drops it with Down and waits for the next column. */
	static void land(int... cells) throws Exception {
		ScrollMenu p = d.piece;
		System.arraycopy(cells, 0, p.cells, 0, 3);
		Emu.key(Emu.DOWN);
		assertTrue(waitFor(400, () -> d.gameOver || d.piece != p && d.piece != null));
	}

	static String text(String label) throws Exception {
		return (String) Emu.get(Emu.get(Emu.get(d, label), "text"), "text");
	}

	/** The sound last started under this audio.dat name (one channel: a new sound closes the others). */
	static boolean played(String name) throws Exception {
		Integer id = (Integer) ((java.util.Hashtable<?, ?>) Emu.get(g, "soundIds")).get(name);
		return ((javax.microedition.media.Player[]) Emu.get(GameCanvas.audio, "players"))[id] != null;
	}

	/** Frames the falling column takes for one cell. */
	static int ticksPerCell() throws Exception {
		ScrollMenu p = d.piece;
		int y = p.boardY;
		assertTrue(waitFor(40, () -> p.boardY != y));
		int start = Emu.frame(), y2 = p.boardY;
		assertTrue(waitFor(40, () -> p.boardY != y2));
		return Emu.frame() - start;
	}

	/** The colour drawn at the centre of board cell x, y. */
	static int pixel(int x, int y) throws Exception {
		return Emu.screen().getRGB(ColumnsLevel.originX + x * ColumnsLevel.cellWidth + 5,
				MenuScreen.gameHeight - ColumnsLevel.originBottom - y * ColumnsLevel.cellHeight - 5);
	}

	@Test
	void columnFallsMovesCyclesAndDrops() throws Exception {
		newGame();
		ScrollMenu p = d.piece;
		assertTrue(played("theme"));
		assertEquals(5, p.boardX);
		assertEquals(12, ticksPerCell(), 1);
		p.cells[0] = R; p.cells[1] = G; p.cells[2] = B;
		Emu.key(Emu.LEFT);
		assertEquals(4, p.boardX);
		Emu.keys(Emu.RIGHT, '6');
		assertEquals(6, p.boardX);
		assertEquals(ColumnsLevel.originX + 60, p.getBounds()[0]);
		Emu.key(Emu.FIRE);
		assertArrayEquals(new int[] { G, B, R }, p.cells);
		Emu.key(Emu.UP);
		assertArrayEquals(new int[] { B, R, G }, p.cells);
		assertSame(d.sheet.frameAt(B), p.bottomTile.scene.frameAt(0));
		assertSame(d.sheet.frameAt(G), p.topTile.scene.frameAt(0));
		Emu.key(Emu.DOWN);
		assertTrue(waitFor(20, () -> !p.isMoving()));
		Emu.frames(2);
		assertArrayEquals(new int[] { B, R, G, E }, java.util.Arrays.copyOf(d.grid[6], 4));
		assertNotSame(p, d.piece);
		assertEquals(pixel(10, 0), pixel(6, 3));
		assertNotEquals(pixel(10, 0), pixel(6, 0));
	}

	@Test
	void lineClearsScoresAndTilesAboveFall() throws Exception {
		newGame();
		// the column's top tile completes red across; the cyan above falls
		board(4, 0, G, 4, 1, Y, 4, 2, R, 4, 3, C, 6, 0, Y, 6, 1, G, 6, 2, R);
		land(B, P, R);
		assertEquals(30, d.score);
		assertEquals("000030", text("scoreLabel"));
		assertTrue(played("clear"));
		assertEquals(C, d.grid[4][2]);
		assertEquals(E, d.grid[4][3]);
		assertEquals(E, d.grid[5][2]);
		assertEquals(E, d.grid[6][2]);
		assertEquals(P, d.grid[5][1]);
		assertEquals(pixel(10, 0), pixel(5, 2));
		assertEquals(pixel(10, 0), pixel(4, 3));
		assertNotEquals(pixel(10, 0), pixel(4, 2));
	}

	@Test
	void chainScoresMore() throws Exception {
		newGame();
		// red across, then the blues above fall into a line of blue across
		board(3, 0, B, 4, 0, R, 4, 1, B, 6, 0, R);
		land(R, B, Y);
		assertEquals(30 + 60, d.score);
		assertEquals(6, d.cleared);
		assertEquals(Y, d.grid[5][0]);
		assertEquals(E, d.grid[3][0]);
		assertEquals(1, d.chain);
	}

	@Test
	void levelUpRaisesTheSpeed() throws Exception {
		newGame();
		board(4, 0, R, 6, 0, R);
		d.cleared = 27;
		ScrollMenu p = d.piece;
		System.arraycopy(new int[] { R, B, P }, 0, p.cells, 0, 3);
		Emu.key(Emu.DOWN);
		assertTrue(waitFor(100, () -> d.level == 2));
		Emu.frames(1);
		assertNotNull(Emu.get(d, "popup"));
		assertEquals("02", text("levelLabel"));
		assertTrue(played("levelup"));
		assertTrue(waitFor(200, () -> d.piece != p && d.piece != null));
		assertEquals(11, ticksPerCell(), 1);
		assertEquals(2, ColumnsLevel.ticksFor(11));
		assertEquals(2, ColumnsLevel.ticksFor(99));
	}

	@Test
	void specialsDoWhatTheirNamesSay() throws Exception {
		newGame();
		// zapper: every tile of the colour it lands on goes, with it
		board(0, 0, R, 10, 0, R, 5, 0, R, 9, 0, G);
		land(ColumnsLevel.ZAPPER, G, B);
		assertEquals(40, d.score);
		assertEquals(E, d.grid[0][0]);
		assertEquals(E, d.grid[10][0]);
		assertEquals(G, d.grid[9][0]);
		assertEquals(G, d.grid[5][0]);

		// skull: never part of a line
		board(3, 0, R, 4, 0, R);
		land(ColumnsLevel.SKULL, R, R);
		assertEquals(40, d.score);
		assertEquals(ColumnsLevel.SKULL, d.grid[5][0]);

		// joker: any colour
		board(4, 0, R, 6, 0, R);
		land(ColumnsLevel.JOKER, G, B);
		assertEquals(70, d.score);
		assertEquals(G, d.grid[5][0]);
		assertEquals(E, d.grid[6][0]);

		// depth charge: its column below it, skull too
		board(5, 0, ColumnsLevel.SKULL, 5, 1, R, 4, 0, Y);
		land(ColumnsLevel.DEPTHCHARGE, G, B);
		assertEquals(100, d.score);
		assertEquals(G, d.grid[5][0]);
		assertEquals(B, d.grid[5][1]);
		assertEquals(Y, d.grid[4][0]);

		// bomb: the tiles around it, skull too
		board(4, 0, ColumnsLevel.SKULL, 4, 1, R, 4, 2, G, 6, 0, B, 6, 1, Y, 3, 0, P);
		land(ColumnsLevel.BOMB, C, R);
		assertEquals(160, d.score);
		assertTrue(played("bomb"));
		assertEquals(P, d.grid[3][0]);
		assertEquals(G, d.grid[4][0]);
		assertEquals(R, d.grid[5][0]);
		assertEquals(E, d.grid[6][0]);
	}

	@Test
	void pauseWithZeroAndContinue() throws Exception {
		newGame();
		ScrollMenu p = d.piece;
		Emu.key('0');
		assertTrue(waitFor(20, () -> g.suspendedScreen == d));
		int y = p.boardY;
		Emu.frames(40);
		assertEquals(y, p.boardY);
		play(1);
		assertSame(p, d.piece);
		assertTrue(waitFor(40, () -> p.boardY < y));
	}

	@Test
	void instructionTagsShowTheGamesTiles() throws Exception {
		newGame();
		Emu.key('0');
		assertTrue(waitFor(20, () -> g.suspendedScreen == d));
		String[] tags = { "<zapper>", "<skull>", "<joker>", "<depthcharge>", "<bomb>" };
		for (int i = 0; i < tags.length; i++) {
			assertSame(d.sheet.frameAt(ColumnsLevel.ZAPPER + i), g.createTaggedLine(tags[i]).scene.frameAt(0), tags[i]);
		}
	}

	@Test
	void savedGameIsRestoredByContinueAfterRestart() throws Exception {
		Emu.wipe();
		toDropMenu(false);
		play(0);
		board(0, 0, Y, 10, 0, ColumnsLevel.DEPTHCHARGE, 10, 1, G);
		d.score = 120;
		d.level = 2;
		d.cleared = 40;
		Emu.key('0');
		assertTrue(waitFor(20, () -> g.suspendedScreen == d));
		Emu.stop();
		toDropMenu(false);
		play(1);
		assertEquals(120, d.score);
		assertEquals(2, d.level);
		assertEquals(40, d.cleared);
		assertEquals(11, d.dropTicks);
		assertEquals(Y, d.grid[0][0]);
		assertEquals(ColumnsLevel.DEPTHCHARGE, d.grid[10][0]);
		assertEquals(G, d.grid[10][1]);
		assertEquals(E, d.grid[5][0]);
	}

	@Test
	void gameOverLeadsToNameEntryAndBestScore() throws Exception {
		newGame();
		// a column that sticks out of the top of a side column ends the game
		board();
		for (int y = 0; y < 11; y++) {
			d.grid[4][y] = y % 3;
		}
		d.score = 5000;
		Emu.key(Emu.LEFT);
		assertEquals(4, d.piece.boardX);
		land(Y, P, Y);
		assertTrue(d.gameOver);
		assertTrue(played("gameover"));
		assertTrue(waitFor(200, () -> mode() == MenuScreen.MODE_NEW_HIGH_SCORE));
		Emu.keys(Emu.UP, Emu.FIRE, Emu.SOFT_RIGHT);
		Object table = Emu.get(g, "gameState");
		assertEquals(5000, ((int[][]) Emu.get(table, "scores"))[2][0]);
		assertEquals("AA", ((String[][]) Emu.get(table, "names"))[2][0]);
		assertEquals(5000, ((int[]) Emu.get(g, "savedScores"))[2]);
	}

	static boolean[][] lines(int w, int h, int... xyt) {
		int[][] grid = new int[w][h];
		for (int[] column : grid) {
			java.util.Arrays.fill(column, E);
		}
		for (int i = 0; i < xyt.length; i += 3) {
			grid[xyt[i]][xyt[i + 1]] = xyt[i + 2];
		}
		return ColumnsLevel.findLines(grid);
	}

	@Test
	void linesRunAcrossDownAndBothDiagonalsToTheEdges() {
		// rising diagonal into the top right corner
		boolean[][] m = lines(4, 4, 1, 1, G, 2, 2, G, 3, 3, G, 0, 0, R);
		assertTrue(m[1][1] && m[2][2] && m[3][3]);
		assertFalse(m[0][0]);
		// falling diagonal to the floor
		m = lines(4, 4, 0, 3, B, 1, 2, B, 2, 1, B, 3, 0, B);
		assertTrue(m[0][3] && m[3][0]);
		// down the right edge, across the top edge
		m = lines(3, 3, 2, 0, Y, 2, 1, Y, 2, 2, Y, 0, 2, P, 1, 2, P);
		assertTrue(m[2][0] && m[2][2]);
		assertFalse(m[0][2] || m[1][2]);
	}

	@Test
	void jokerMatchesAnyColourAndSkullNone() {
		int J = ColumnsLevel.JOKER, S = ColumnsLevel.SKULL;
		// R J G G: the joker joins the greens, not the lone red
		boolean[][] m = lines(4, 1, 0, 0, R, 1, 0, J, 2, 0, G, 3, 0, G);
		assertFalse(m[0][0]);
		assertTrue(m[1][0] && m[3][0]);
		// a joker at the end of a line
		m = lines(3, 1, 0, 0, B, 1, 0, B, 2, 0, J);
		assertTrue(m[0][0] && m[2][0]);
		// skulls match nothing, not even skulls or jokers
		m = lines(4, 1, 0, 0, S, 1, 0, S, 2, 0, S, 3, 0, J);
		assertFalse(m[0][0] || m[3][0]);
		m = lines(3, 1, 0, 0, R, 1, 0, S, 2, 0, R);
		assertFalse(m[0][0]);
	}

	@Test
	void specialsStayOnTheBoardAtItsEdges() {
		int[][] grid = { { R, E }, { ColumnsLevel.BOMB, E } };
		boolean[][] m = new boolean[2][2];
		ColumnsLevel.markSpecial(grid, 1, 0, m);
		assertTrue(m[0][0] && m[1][0] && m[0][1]);
		// a zapper on the floor or on a skull takes only itself
		grid = new int[][] { { ColumnsLevel.ZAPPER, E }, { ColumnsLevel.SKULL, ColumnsLevel.ZAPPER }, { R, E } };
		m = new boolean[3][2];
		ColumnsLevel.markSpecial(grid, 0, 0, m);
		ColumnsLevel.markSpecial(grid, 1, 1, m);
		assertTrue(m[0][0] && m[1][1]);
		assertFalse(m[1][0] || m[2][0]);
	}

	@Test
	void gapTopFindsTheLowestTileAboveAGap() {
		assertEquals(2, ColumnsLevel.gapTop(new int[][] { { R, E, G, E, B } }, 0));
		assertEquals(-1, ColumnsLevel.gapTop(new int[][] { { R, G, E, E } }, 0));
		assertEquals(-1, ColumnsLevel.gapTop(new int[][] { { E, E, E } }, 0));
	}

	@Test
	void aResetOrBadRecordIsNoSavedGame() {
		// game over leaves a one byte record
		assertThrows(IOException.class, () -> ColumnsLevel.readRecord(
				new DataInputStream(new ByteArrayInputStream(new byte[1])), new int[3]));
		byte[] bad = new byte[12 + ColumnsLevel.COLUMNS * ColumnsLevel.rowCount];
		bad[7] = 1;
		bad[12] = 11;
		assertThrows(IOException.class, () -> ColumnsLevel.readRecord(
				new DataInputStream(new ByteArrayInputStream(bad)), new int[3]));
	}
}
