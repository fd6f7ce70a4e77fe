import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Bounce (BounceGame2) played through the real MIDlet: selector slot 1, options menu, keys. */
class BounceTest {
	/**
	 * Action numbers of the options menu items, and the game state while a popup shows.
	 */
	static final int NEW = 0, CONTINUE = 1, CHOOSE = 4, END = 5, POPUP = 23010800;
	BounceGame menu;
	BounceGame2 game;

	@AfterEach
	void stop() throws Exception {
		Emu.stop();
	}

	static Object field(Object o, String name) {
		try {
			return Emu.get(o, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int intField(Object o, String name) {
		return (Integer) field(o, name);
	}

	static void set(Object o, String name, Object v) throws Exception {
		// getDeclaredField sees only the named class, so each superclass is searched in turn.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field fd = c.getDeclaredField(name);
				fd.setAccessible(true);
				fd.set(o, v);
				return;
			} catch (NoSuchFieldException e) {
				// superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static boolean until(BooleanSupplier cond, int maxFrames) throws Exception {
		// Steps two frames at a time, so maxFrames counts frames. The result is returned, not
		// asserted, so callers can also wait on something that may not happen.
		for (int n = 0; n < maxFrames && !cond.getAsBoolean(); n += 2) {
			Emu.frames(2);
		}
		return cond.getAsBoolean();
	}

	/** Starts the MIDlet, picks Bounce on the selector and opens its options menu. */
	void toBounceMenu(boolean inMemory) throws Exception {
		menu = Emu.start(null, inMemory);
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
		for (int n = 0; n < 6 && menu.slot != 1; n++) {
			Emu.key(Emu.RIGHT);
			// After each Right, wait for the main menu to reach mode 2 before the next key, or
			// presses are lost mid-scroll.
			until(() -> intField(field(menu, "mainMenu"), "mode") == 2, 100);
		}
		Emu.key(Emu.FIRE);
		waitMenu();
	}

	void waitMenu() throws Exception {
		// Options menu mode 0 means the scroll has settled and keys are taken.
		assertTrue(until(() -> field(menu, "optionsMenu") != null && intField(field(menu, "optionsMenu"), "mode") == 0, 200));
	}

	/** Moves the options menu to an item (by its action number) and fires it. */
	void choose(int item) throws Exception {
		CarouselMenu m = (CarouselMenu) field(menu, "optionsMenu");
		for (int n = 0; n < 12 && m.getSelectedItemType() != item; n++) {
			Emu.key(Emu.DOWN);
			until(() -> intField(m, "mode") == 0, 100);
		}
		assertEquals(item, m.getSelectedItemType());
		Emu.key(Emu.FIRE);
	}

	/** New game on Bounce, up to "Press fire" with the ball on the wheel. */
	void newGame(boolean inMemory) throws Exception {
		toBounceMenu(inMemory);
		choose(NEW);
		assertTrue(until(() -> menu.currentScreen instanceof BounceGame2, 200));
		game = (BounceGame2) menu.currentScreen;
		pressFirePrompt();
	}

	/** Waits for the "Press fire" popup and closes it with a key, as a player does. */
	void pressFirePrompt() throws Exception {
		// Either the game is already in state 2, or the popup of kind 4 ("Press fire") is up and
		// Fire closes it.
		assertTrue(until(() -> game.state == 2 || game.state == POPUP && popup() == 4, 400));
		if (game.state == POPUP) {
			Emu.key(Emu.FIRE);
		}
		assertEquals(2, game.state);
	}

	int popup() {
		Sprite p = (Sprite) field(game, "popup");
		// -1 when no popup is shown.
		return p == null ? -1 : p.timers[2];
	}

	Vector balls() {
		return (Vector) field(game, "ballList");
	}

	SpriteBody ball() {
		return (SpriteBody) balls().elementAt(0);
	}

	ColorWheel wheel() {
		return (ColorWheel) game.getWheels().elementAt(0);
	}

	int hud(String key) {
		Object label = ((java.util.Hashtable) field(game, "labels")).get(menu.getProperty(key));
		return Integer.parseInt((String) field(field(label, "text"), "text"));
	}

	/** Kills the invader at (col,row) the way a ball hit does; a dropped item falls at its top speed. */
	void kill(int col, int row) {
		Sprite cell = ((Sprite[][]) field(game, "cellList"))[col][row];
		// The cell is forced to type 6, the '0' of the level text, so this one hit removes it.
		cell.timers[2] = 6;
		game.onBallCollide(ball(), (PathSearch) cell.userData);
		hurryDrops();
	}

	/** Items fall at a random top speed; give them the highest one. */
	void hurryDrops() {
		for (Sprite s = (Sprite) field(game, "firstChild"); s != null; s = s.prev) {
			// Types 13 to 17 are falling items; their fall effect gets half of scale, in fixed
			// point, as top speed.
			if (s.timers[2] >= 13 && s.timers[2] <= 17 && s.verticalEffect != null) {
				s.verticalEffect.setAttribute(21100212, GameCanvas.toFixed(BaseScreen.scale / 2));
			}
		}
	}

	/** The invader grid as level text: one line per row, '-' for an empty cell. */
	String grid(int rows) {
		Sprite[][] cells = (Sprite[][]) field(game, "cellList");
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cells.length; c++) {
				int t = cells[c][r] == null ? 0 : cells[c][r].timers[2];
				// Types 6, 7 and 8 print as '0', '1' and '2', type 18 as 'X', the way the level
				// files write them.
				s.append(t == 6 ? '0' : t == 7 ? '1' : t == 8 ? '2' : t == 18 ? 'X' : '-');
			}
			s.append('\n');
		}
		return s.toString();
	}

	static String entry(int n) throws Exception {
		return new String(MenuScreen.readResourceEntry(BounceTest.class.getResourceAsStream("/levels_bounce.bin"),
				GameCanvas.padNumber(n, 3) + ".txt"));
	}

	/** Destroys every invader through the game's own hit code, then Fire docks the level complete. */
	void clearLevelAndFire() throws Exception {
		Sprite[][] cells = (Sprite[][]) field(game, "cellList");
		for (int c = 0; c < cells.length; c++) {
			for (int r = 0; r < cells[c].length; r++) {
				// Type 18 cells are left in place; the enemy count must still reach 0 without
				// them.
				if (cells[c][r] != null && cells[c][r].timers[2] != 18) {
					kill(c, r);
				}
			}
		}
		assertEquals(0, game.getEnemyCount());
		Emu.key(Emu.FIRE);
	}

	/** Holds a key until the wheel's centre passes x (moving right) or drops below it (left). */
	void moveWheelTo(int key, int x) throws Exception {
		// Press and release go straight to the display so the key is held across frames.
		Emu.display().keyPressed(key);
		until(() -> key == Emu.RIGHT ? wheel().position[0] >= x : wheel().position[0] <= x, 200);
		Emu.display().keyReleased(key);
		Emu.frames(3);
	}

	@Test
	void fireLaunchesOnlyAfterPressFireAndAnInvaderHitScoresAndDropsABonus() throws Exception {
		toBounceMenu(true);
		choose(NEW);
		assertTrue(until(() -> menu.currentScreen instanceof BounceGame2, 200));
		game = (BounceGame2) menu.currentScreen;
		assertEquals(5, hud("G_LIVES"));
		// during the "ball appears" lightning Fire does not launch
		assertTrue(until(() -> game.ballAppearing, 100));
		// Fire during the lightning must leave the ball docked.
		Emu.key(Emu.FIRE);
		assertTrue(ball().hasFlag(SpriteBody.FLAG_TARGETED));
		pressFirePrompt();
		int enemies = game.getEnemyCount();
		Emu.key(Emu.FIRE);
		assertFalse(ball().hasFlag(SpriteBody.FLAG_TARGETED));
		assertTrue(ball().position[1] < wheel().position[1] - 10, "the ball flies up");
		// straight up from the middle of the wheel into the invader above it: +1 for the wheel, +5 for the hit
		assertTrue(until(() -> game.getEnemyCount() < enemies, 100));
		// A launch straight up: +1 for the wheel bounce, +5 for the hit.
		assertEquals(6, game.getScore());
		assertEquals(6, hud("G_SCORE"));
		// level 1 drops a bonus coin; it falls onto the wheel: +25
		hurryDrops();
		assertTrue(until(() -> intField(game, "bonusCount") == 1, 200));
		// 6 + 25 for the coin; later bounces may add more.
		assertTrue(game.getScore() >= 31);
		assertEquals(game.getScore(), hud("G_SCORE"));
	}

	@Test
	void eachItemTakesEffectWhereverItLandsOnTheBar() throws Exception {
		newGame(true);
		// the host picture rides in the middle of the bar; move the wheel so the items fall on the bar beside it
		moveWheelTo(Emu.RIGHT, 75);
		int x = wheel().position[0];
		assertTrue(x < 78, "wheel at " + x);
		set(game, "chanceItem", 0);
		set(game, "chanceBall", 0);
		set(game, "chanceSpell", 0);
		set(game, "chanceExpand", 100);
		// expand: row 0, col 6 (x 83..91) lands on the bar's right end (63..87)
		kill(6, 0);
		assertTrue(until(() -> wheel().getCurrentWidth() == BounceGame2.WHEEL_MIN_WIDTH + BounceGame2.WHEEL_GROW_STEP, 150));
		// danger: row 0, col 4 (x 59..67) lands on the bar's left end: the bar shrinks, the next drop is an expand
		set(game, "chanceExpand", 0);
		set(game, "chanceDanger", 100);
		kill(4, 0);
		assertTrue((Boolean) field(game, "forceExpandNext"));
		assertTrue(until(() -> wheel().getCurrentWidth() == BounceGame2.WHEEL_MIN_WIDTH, 150));
		// bonus coin: +25 for the first of a chain, row 2, col 5 lands on the host
		set(game, "forceExpandNext", false);
		set(game, "chanceItem", 100);
		kill(5, 2);
		int score = game.getScore();
		assertTrue(until(() -> game.getScore() == score + 25, 150));
		// extra ball: a normal ball appears at once
		set(game, "chanceItem", 0);
		set(game, "chanceBall", 100);
		kill(3, 2);
		assertEquals(2, balls().size());
		assertEquals(2, intField(game, "ballCount"));
		// spell ball: it falls onto the wheel and turns into a fire ball without gravity
		set(game, "chanceBall", 0);
		set(game, "chanceSpell", 100);
		kill(4, 2);
		SpriteBody spell = (SpriteBody) balls().lastElement();
		assertEquals(1, spell.getMode());
		assertTrue(until(() -> spell.scene == field(game, "fireBallAnim"), 200));
		// A fire ball has no gravity.
		assertEquals(0L, spell.gravityY);
	}

	@Test
	void levelCompleteLoadsTheNextLevelAndLevel81OnCycleTheLastTen() throws Exception {
		newGame(true);
		assertEquals(entry(0), grid(3));
		clearLevelAndFire();
		assertTrue(until(() -> intField(game, "level") == 1 && game.getEnemyCount() > 0, 200));
		assertEquals(entry(1), grid(3));
		assertTrue(ball().hasFlag(SpriteBody.FLAG_TARGETED), "the docked ball carries over");
		pressFirePrompt();
		// level 90 (shown as 91) plays the map of level 71
		set(game, "level", 89);
		clearLevelAndFire();
		assertTrue(until(() -> intField(game, "level") == 90 && game.getEnemyCount() > 0, 200));
		assertEquals(entry(70), grid(9));
	}

	@Test
	void every5000PointsGiveALifeAndALostBallCostsOneAndRestartsTheLevel() throws Exception {
		newGame(true);
		set(game, "score", 4999);
		// the launch is a bounce off the wheel: +1
		Emu.key(Emu.FIRE);
		assertEquals(6, intField(game, "lives"));
		assertEquals(6, hud("G_LIVES"));
		assertEquals(5000, hud("G_SCORE"));
		// The wheel moves off the ball's path so the ball is lost.
		moveWheelTo(Emu.LEFT, 20);
		assertTrue(until(() -> intField(game, "lives") == 5, 300));
		assertEquals(5, hud("G_LIVES"));
		pressFirePrompt();
		assertEquals(1, balls().size());
		assertTrue(ball().hasFlag(SpriteBody.FLAG_TARGETED));
		// the lost life is saved
		java.io.DataInputStream in = menu.openRecordStream();
		assertTrue(in.readInt() >= 5000);
		assertEquals(0, in.readInt());
		assertEquals(5, in.readInt());
	}

	@Test
	void zeroOrHidingTheMidletPausesAndContinueResumesTheSameGame() throws Exception {
		newGame(true);
		Emu.key(Emu.FIRE);
		Emu.frames(5);
		for (int hide = 0; hide < 2; hide++) {
			if (hide == 0) {
				Emu.key('0');
			} else {
				// Pausing and restarting the MIDlet must suspend the game just as '0' does.
				org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
				org.microemu.MIDletBridge.getMIDletAccess().startApp();
			}
			assertSame(game, menu.suspendedScreen);
			waitMenu();
			int x = ball().position[0], y = ball().position[1], score = game.getScore();
			Emu.frames(10);
			assertEquals(y, ball().position[1], "the game stands still");
			choose(CONTINUE);
			assertTrue(until(() -> menu.currentScreen == game, 100));
			assertEquals(score, game.getScore());
			// After Continue the ball is within 20 pixels of where it stood.
			assertTrue(Math.abs(ball().position[0] - x) < 20 && Math.abs(ball().position[1] - y) < 20);
			int y2 = ball().position[1];
			assertTrue(until(() -> ball().position[1] != y2, 10), "the ball moves on");
		}
		// choose game ends the paused game and goes back to the selector
		Emu.key('0');
		waitMenu();
		choose(CHOOSE);
		assertTrue(until(() -> intField(menu, "mode") == 110 && menu.suspendedScreen == null, 100));
		assertFalse(game.hasFlag(0x40), "the game is gone");
	}

	@Test
	void savedGameIsContinuedAfterEndGameAndARestart() throws Exception {
		Emu.wipe();
		newGame(false);
		set(game, "score", 120);
		set(game, "lives", 2);
		set(game, "level", 3);
		Emu.key('0');
		waitMenu();
		choose(END);
		// End game closes the game; the record store is persistent (start(false)), so its save
		// survives the restart.
		assertTrue(until(() -> menu.suspendedScreen == null && field(menu, "optionsMenu") != null, 100));
		Emu.stop();
		toBounceMenu(false);
		choose(CONTINUE);
		assertTrue(until(() -> menu.currentScreen instanceof BounceGame2, 200));
		game = (BounceGame2) menu.currentScreen;
		assertEquals(120, game.getScore());
		assertEquals(2, intField(game, "lives"));
		assertEquals(3, intField(game, "level"));
		assertEquals(2, hud("G_LIVES"));
		assertEquals(120, hud("G_SCORE"));
		// The saved level's map is rebuilt, not level 0's.
		assertEquals(entry(3), grid(3));
		pressFirePrompt();
	}

	@Test
	void gameOverOpensTheNameEntryAndTheTableAndTheBestScore() throws Exception {
		newGame(true);
		set(game, "lives", 0);
		set(game, "score", 3000);
		// With lives at 0, the ball lost after this launch ends the game.
		Emu.key(Emu.FIRE);
		moveWheelTo(Emu.LEFT, 20);
		assertTrue(until(() -> popup() == 21, 300), "game over");
		int score = game.getScore();
		// Game over deletes the saved game, so reading it throws.
		assertThrows(Exception.class, () -> game.readState(menu.openRecordStream()), "the saved game is gone");
		// a key closes a popup early
		Emu.key(Emu.FIRE);
		assertEquals(20, popup(), "new high score");
		Emu.key(Emu.FIRE);
		assertTrue(until(() -> intField(menu, "mode") == MenuScreen.MODE_NEW_HIGH_SCORE, 100));
		HighScoreScreen hs = (HighScoreScreen) field(menu, "gameState");
		TextInput name = (TextInput) field(hs, "nameField");
		// Left: delete, Up: next letter, Down: previous letter, Right/Fire: one more letter
		for (int n = 0; n < 9 && name.getText().length() > 0; n++) {
			Emu.key(Emu.LEFT);
		}
		// UP, UP gives "B"; RIGHT appends to "BA"; UP, UP, DOWN turns the A into "BB"; FIRE
		// appends "BBA"; LEFT leaves "BB".
		Emu.keys(Emu.UP, Emu.UP, Emu.RIGHT, Emu.UP, Emu.UP, Emu.DOWN, Emu.FIRE, Emu.LEFT);
		assertEquals("BB", name.getText());
		Emu.key('#');
		assertTrue(until(() -> intField(menu, "mode") == 113, 100), "the table shows");
		// Table 1 belongs to Bounce, selector slot 1; row 0 is the top score.
		assertEquals("BB", ((String[][]) field(hs, "names"))[1][0]);
		assertEquals(score, ((int[][]) field(hs, "scores"))[1][0]);
		assertEquals(score, ((int[]) field(menu, "savedScores"))[1]);
		// a key leaves the table for the options menu
		Emu.key(Emu.FIRE);
		assertTrue(until(() -> intField(menu, "mode") == 111, 100));
	}

	@Test
	void shrinkStopsAtTheMinimumAndAFireBallKillsAToughInvaderAtOnce() throws Exception {
		newGame(true);
		assertEquals(BounceGame2.WHEEL_MIN_WIDTH, wheel().getCurrentWidth());
		// danger items caught one after another: the bar stays at its minimum width
		wheel().shrink();
		wheel().shrink();
		wheel().shrink();
		Emu.frames(30);
		// Three shrinks in a row leave the width at its minimum.
		assertEquals(BounceGame2.WHEEL_MIN_WIDTH, wheel().getCurrentWidth());
		// a ball set to the normal mode keeps it
		SpriteBody normal = new SpriteBody(game, (Animation) field(game, "ballAnim"));
		normal.setMode(0);
		assertEquals(0, normal.getMode());
		// a fire ball hits an invader that takes three hits: it is gone at once
		SpriteBody fire = new SpriteBody(game, (Animation) field(game, "fireBallAnim"));
		fire.setMode(1);
		Sprite[][] cells = (Sprite[][]) field(game, "cellList");
		Sprite cell = cells[4][0];
		// Type 8 takes three hits from a normal ball.
		cell.timers[2] = 8;
		int enemies = game.getEnemyCount();
		game.onBallCollide(fire, (PathSearch) cell.userData);
		assertNull(cells[4][0]);
		assertEquals(enemies - 1, game.getEnemyCount());
	}

	@Test
	void ropeLinesAndArcsKeepTheirShapeDepthSpinAndBounds() throws Exception {
		toBounceMenu(true);
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(40, 40).getGraphics();
		long one = LineSegment.ONE;
		// a copy of a scaled segment reads the scaled integer coordinates
		LineSegment a = new LineSegment(1, 2, 3, 4);
		// A scale of 2 * ONE doubles the points: (1,2)-(3,4) becomes (2,4)-(6,8).
		a.scale(2 * one);
		LineSegment b = new LineSegment();
		b.copyFrom(a);
		assertArrayEquals(new int[] { 2, 4 }, b.getOriginInt());
		assertArrayEquals(new int[] { 6, 8 }, b.getEndpointInt());
		// fewer arcs, a shallower trail, no trail at all
		ArcRenderer arc = new ArcRenderer(0, 0, 10, 10, 0, 360);
		arc.setCount(6);
		// Shrinking the count from 6 to 2 must shorten the arcs array to 2.
		arc.setCount(2);
		assertEquals(2, arc.arcs.length);
		assertTrue(arc.paint(g, 0, 0));
		RopeLine trail = new RopeLine(new int[][] { { 0, 0 }, { 10, 0 }, { 10, 10 } });
		trail.setDepth(4);
		trail.paint(g, 0, 0);
		trail.setDepth(2);
		assertTrue(trail.paint(g, 0, 0));
		trail.setDepth(0);
		trail.paint(g, 0, 0);
		// a spin between 0 and 90 degrees in steps of 30 turns back at 90
		RopeLine spin = new RopeLine(new int[][] { { 0, 0 }, { 10, 0 } });
		spin.startSpin(0, 90, 30);
		// Each paint steps 30: 30, 60, 90, then back to 60 on the fourth.
		spin.paint(g, 0, 0);
		assertEquals(30, intField(spin, "spinAngle"));
		spin.paint(g, 0, 0);
		spin.paint(g, 0, 0);
		spin.paint(g, 0, 0);
		assertEquals(60, intField(spin, "spinAngle"));
		// bounds follow the painted shape: twice the size, then back to one
		RopeLine square = new RopeLine(new int[][] { { 0, 0 }, { 10, 0 }, { 10, 10 }, { 0, 10 }, { 0, 0 } });
		assertEquals(10, square.getBounds()[2]);
		// An angle of 2 * ONE paints the 10-wide square 20 wide; ONE brings it back to 10.
		square.setAngle(2 * one);
		square.paint(g, 0, 0);
		assertEquals(20, square.getBounds()[2]);
		square.setAngle(one);
		square.paint(g, 0, 0);
		assertArrayEquals(new int[] { 10, 10 }, square.getSegments()[1].getEndpointInt());
		assertEquals(10, square.getBounds()[2]);
		// the phase moves the segment out by the elapsed phase: 1, 2, 3, not 1, 3, 6
		for (long scale : new long[] { 2 * one, one }) {
			RopeLine phase = new RopeLine(new int[][] { { 10, 0 }, { 20, 0 } });
			phase.setAngle(2 * one);
			phase.paint(g, 0, 0);
			phase.setAngle(scale);
			phase.startPhase(one, 0);
			for (int n = 0; n < 3; n++) {
				phase.paint(g, 0, 0);
			}
			// Origin x 10 times the scale, plus 1 per paint: 23 at scale 2 and 13 at scale 1.
			assertEquals((int) (10 * scale / one) + 3, phase.getSegments()[0].getOriginInt()[0], "scale " + scale / one);
		}
	}

}
