import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The menu shell, driven by keys through the real MIDlet. */
class MenuShellTest {
	static final int SELECTOR = 103, SELECTOR2 = 110, INSTRUCTIONS = 104, NEW_GAME = 107, ABOUT = 108,
			OPTIONS = 111, QUIT = 112, SCORES = 113, LANDSCAPE = 115, GMG = 117;
	static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND, ZERO = Canvas.KEY_NUM0;
	BounceGame g;

	@AfterEach
	void end() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof MenuMIDlet) {
			Emu.stop();
		}
	}

	int mode() throws Exception {
		return (Integer) Emu.get(g, "mode");
	}

	void waitMode(int... modes) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (int m : modes) {
				if (mode() == m) {
					Emu.frames(2);
					return;
				}
			}
			Emu.frames(1);
		}
		fail("mode " + mode());
	}

	CarouselMenu menu() throws Exception {
		CarouselMenu m = (CarouselMenu) Emu.get(g, "optionsMenu");
		for (int i = 0; i < 200 && (Integer) Emu.get(m, "mode") != 0; i++) {
			Emu.frames(1);
		}
		return m;
	}

	/** The item ids of the options menu, from the selected one down. */
	List<Integer> items() throws Exception {
		Vector<?> layers = (Vector<?>) Emu.get(menu(), "itemLayers");
		List<Integer> ids = new ArrayList<>();
		int n = layers.size(), at = (Integer) Emu.get(menu(), "currentIndex");
		for (int i = 0; i < n; i++) {
			ids.add((int) ((Sprite) layers.elementAt((at + i) % n)).timers[2]);
		}
		return ids;
	}

	/** The text shown by the label drawn in a sprite */
	static Object text(Sprite s) throws Exception {
		return Emu.get(s.scene.currentFrame(), "text");
	}

	/** The label of the selected options menu item */
	Object label() throws Exception {
		Vector<?> labels = (Vector<?>) Emu.get(menu(), "labelCanvases");
		return Emu.get(labels.elementAt((Integer) Emu.get(menu(), "currentIndex")), "text");
	}

	void select(int id) throws Exception {
		for (int i = 0; i < 12 && menu().getSelectedItemType() != id; i++) {
			Emu.key(Emu.DOWN);
		}
		assertEquals(id, menu().getSelectedItemType());
	}

	void choose(int id) throws Exception {
		select(id);
		Emu.key(Emu.FIRE);
	}

	void toSelector(String jad) throws Exception {
		g = Emu.start(jad);
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
		waitMode(SELECTOR);
	}

	void toOptions(String jad) throws Exception {
		toSelector(jad);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		menu();
	}

	static boolean ended() throws Exception {
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof MenuMIDlet; i++) {
			Thread.sleep(20);
		}
		return !(MIDletBridge.getCurrentMIDlet() instanceof MenuMIDlet);
	}

	static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		return new DataInputStream(new java.io.ByteArrayInputStream(data));
	}

	static String jad(String name, String extra) throws Exception {
		String path = "target/" + name + ".jad";
		try (FileWriter w = new FileWriter(path)) {
			w.write(new String(Files.readAllBytes(Paths.get("src/main/jad/BounceGames.jad")), "UTF-8") + extra);
		}
		return path;
	}

	/** Pixels of the canvas in a rectangle that have the given colour. */
	static int count(BufferedImage img, int[] r, int rgb) {
		int n = 0;
		for (int x = Math.max(0, r[0]); x < r[0] + r[2]; x++) {
			for (int y = Math.max(0, r[1]); y < r[1] + r[3]; y++) {
				n += (img.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	void languageChoiceLoadsItsStringsAndIsSavedWithSoundVolumeAndBestScores() throws Exception {
		Emu.wipe();
		g = Emu.start(null, false);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		assertEquals(101, mode(), "splash 1 follows the choice");
		assertEquals("Nuova partita", g.getProperty("G_NEW_GAME"));
		DataInputStream save = record("save_game");
		save.skipBytes(17);
		assertEquals(12043, save.readShort(), "Italian saved");
		// the other languages' strings load the same way
		Set<String> seen = new HashSet<>();
		Method load = MenuScreen.class.getDeclaredMethod("loadProperties", boolean.class);
		load.setAccessible(true);
		java.lang.reflect.Field suffix = MenuScreen.class.getDeclaredField("languageSuffix");
		suffix.setAccessible(true);
		for (String s : new String[] { "_EN", "_FR", "_IT", "_DE", "_ES" }) {
			suffix.set(g, s);
			load.invoke(g, true);
			String v = g.getPropertyOr("G_LANDSCAPE", "");
			assertTrue(v.length() > 0 && seen.add(v), s);
		}
		suffix.set(g, "_IT");
		Emu.keys(Emu.FIRE, Emu.FIRE);
		waitMode(SELECTOR);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		select(8);
		Emu.keys(Emu.LEFT, Emu.FIRE);
		menu();
		assertTrue(g.updateBestScore(4321));
		save = record("save_game");
		assertEquals(4321, save.readInt());
		save.skipBytes(8);
		assertFalse(save.readBoolean(), "sound off saved");
		assertEquals(90, save.readInt(), "volume saved");
		Emu.stop();
		MenuScreen.volume = 100;
		g = Emu.start(null, false);
		assertEquals(2, Emu.get(g, "languageIndex"), "Italian highlighted again");
		assertFalse(GameCanvas.soundEnabled);
		assertEquals(90, MenuScreen.volume);
		assertEquals(4321, ((int[]) Emu.get(g, "savedScores"))[0]);
	}

	@Test
	void splashOneEndsByTimeSplashTwoByAKeyThenTheSelector() throws Exception {
		g = Emu.start(null);
		Emu.key(Emu.FIRE);
		assertEquals(101, mode());
		assertEquals(0, Emu.screen().getRGB(1, 1) & 0xffffff, "splash 1 on black");
		Emu.frames(40);
		assertEquals(101, mode(), "still showing");
		Emu.frames(30);
		assertEquals(MenuScreen.MODE_SPLASH2, mode(), "splash 2 after 60 ticks");
		assertEquals(0x141414, Emu.screen().getRGB(64, 60) & 0xffffff, "splash 2 over splash 1");
		Emu.key('1');
		waitMode(SELECTOR);
	}

	@Test
	void selectorCyclesTheThreeGamesWithTheirButtonAndBestScore() throws Exception {
		g = Emu.start(null);
		int[] best = (int[]) Emu.get(g, "savedScores");
		best[0] = 0;
		best[1] = 1111111;
		best[2] = 8888888;
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
		waitMode(SELECTOR);
		SelectorMenu selector = (SelectorMenu) Emu.get(g, "mainMenu");
		int[] button = { 0xc83c3c, 0x329646, 0x3c64c8 };
		int[] ink = new int[3];
		for (int slot : new int[] { 0, 2, 1, 0 }) {
			Emu.frames(20);
			assertEquals(slot, g.slot);
			int[] r = selector.getRootLayer().getBounds().clone();
			BufferedImage shot = Emu.screen();
			assertTrue(count(shot, r, button[slot]) > 500, "button of slot " + slot);
			r[1] += r[3] - 11;
			r[3] = 11;
			ink[slot] = count(shot, r, 0xffffff);
			Emu.key(Emu.RIGHT);
		}
		assertTrue(ink[1] < ink[0] && ink[0] < ink[2], "best scores 1111111 < 0000000 < 8888888 in ink");
		Emu.keys(Emu.LEFT);
		Emu.frames(20);
		assertEquals(2, g.slot);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		assertEquals(2, g.slot);
	}

	@Test
	void optionsMenuScrollsChoosesAndAsksBeforeExit() throws Exception {
		toOptions(null);
		assertEquals(java.util.Arrays.asList(0, 2, 8, 9, 7, 4, 5), items(), "no continue, no get more games");
		Emu.key(Emu.UP);
		assertEquals(5, menu().getSelectedItemType());
		select(8);
		Emu.keys(Emu.LEFT, Emu.LEFT);
		assertEquals("Volume: 8", label());
		Emu.keys(Emu.RIGHT);
		assertEquals(90, MenuScreen.volume);
		Emu.key(Emu.FIRE);
		assertEquals("Sound is off", label());
		assertFalse(GameCanvas.soundEnabled);
		Emu.key(Emu.FIRE);
		assertEquals("Volume: 9", label());
		assertTrue(GameCanvas.soundEnabled);
		choose(4);
		waitMode(SELECTOR2);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		choose(5);
		waitMode(QUIT);
		Emu.key(STAR);
		waitMode(OPTIONS);
		choose(5);
		waitMode(QUIT);
		Emu.display().keyPressed(POUND);
		assertTrue(ended(), "yes ends the MIDlet");
	}

	@Test
	void continueGameOnlyWithASavedOrPausedGame() throws Exception {
		toOptions(null);
		assertFalse(items().contains(1));
		choose(0);
		waitMode(NEW_GAME);
		Emu.frames(10);
		Emu.key(ZERO);
		waitMode(OPTIONS);
		assertEquals(1, menu().getSelectedItemType(), "continue offered for the paused game");
		Emu.key(Emu.FIRE);
		waitMode(NEW_GAME);
		// an erased game (the one byte that game over leaves) is not offered, a saved game of the selected game is
		Emu.key(ZERO);
		waitMode(OPTIONS);
		choose(4);
		waitMode(SELECTOR2);
		MenuScreen.writeRecord("Blast", new byte[1]);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		assertFalse(items().contains(1));
		MenuScreen.writeRecord("Blast", new byte[4]);
		choose(4);
		waitMode(SELECTOR2);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		assertEquals(java.util.Arrays.asList(0, 1, 2), items().subList(0, 3));
		choose(1);
		waitMode(109);
	}

	@Test
	void instructionsTurnScrollAndReturnAndEveryTagHasItsSprite() throws Exception {
		toOptions(null);
		choose(2);
		waitMode(INSTRUCTIONS);
		assertEquals(4, Emu.get(g, "pageCount"));
		Emu.key(Emu.LEFT);
		assertEquals("Instructions (4/4)", text((Sprite) Emu.get(g.currentScreen, "firstChild")));
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.get(g, "pageIndex"));
		BufferedImage shot = Emu.screen();
		int[] left = { 0, 0, 8, 138 }, right = { 120, 0, 8, 138 };
		assertEquals(0, count(shot, left, 0xc9fd8b) + count(shot, right, 0xc9fd8b), "text clear of the side arrows");
		Emu.key(Emu.LEFT);
		int top = g.currentScreen.getBounds()[1];
		Emu.hold(Emu.DOWN, 10);
		assertTrue(g.currentScreen.getBounds()[1] < top, "a tall page scrolls");
		Emu.key('1');
		waitMode(OPTIONS);
		// every tag line of every game builds a sprite; an unknown tag does not crash
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/properties.txt"));
		String[] games = { "Blast", "Bounce", "Drop" };
		int tags = 0;
		for (String key = in.readUTF(); key.length() > 0; key = in.readUTF()) {
			String value = in.readUTF();
			for (int slot = 0; slot < 3; slot++) {
				if (!key.matches(games[slot] + "\\d+_.*")) {
					continue;
				}
				for (String line : value.split("\r\n")) {
					if (line.startsWith("<")) {
						g.slot = slot;
						Sprite s = g.createTaggedLine(line);
						int[] b = s.getBounds();
						assertTrue(b[2] > 0 && b[3] > 0 && !(s.scene.currentFrame() instanceof TextLabel), line);
						tags++;
					}
				}
			}
		}
		assertTrue(tags > 50);
		for (int slot = 0; slot < 3; slot++) {
			g.slot = slot;
			assertNotNull(g.createTaggedLine("<nothing>"));
		}
	}

	@Test
	void aboutShowsTheTextWithTheVersion() throws Exception {
		toOptions(null);
		choose(7);
		waitMode(ABOUT);
		String text = ((Vector<?>) Emu.get(g, "pageTexts")).elementAt(0).toString();
		assertTrue(text.startsWith("Blast") && text.contains("Version 1.0.0") && !text.contains("*"), text);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
	}

	@Test
	void highScoresShowTheSelectedGamesTableFromTheRecordStore() throws Exception {
		Emu.wipe();
		g = Emu.start(null, false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("");
		for (int game = 0; game < 3; game++) {
			for (int row = 0; row < 10; row++) {
				out.writeInt(game * 1000 + 100 - row);
				out.writeUTF("G" + game + "R" + row);
			}
		}
		MenuScreen.writeRecord("highscore_agent", bytes.toByteArray());
		Emu.stop();
		g = Emu.start(null, false);
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
		waitMode(SELECTOR);
		Emu.key(Emu.LEFT);
		Emu.frames(20);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		choose(9);
		waitMode(SCORES);
		HighScoreScreen table = (HighScoreScreen) Emu.get(g, "gameState");
		assertEquals("G1R0", ((String[][]) Emu.get(table, "names"))[1][0]);
		assertEquals(1091, ((int[][]) Emu.get(table, "scores"))[1][9]);
		Container board = (Container) Emu.get(g, "highScoreScreen");
		int rows = 0;
		for (Sprite s = (Sprite) Emu.get(board, "firstChild"); s != null; s = s.prev) {
			rows++;
		}
		assertEquals(11, rows, "heading and ten rows");
		Emu.frames(60);
		// the letters of "G1R0" in the first row stand apart: columns without white between them
		int[] b = ((Sprite) Emu.get(board, "firstChild")).prev.getBounds();
		BufferedImage shot = Emu.screen();
		String cols = "";
		for (int x = b[0]; x < b[0] + b[2] / 2; x++) {
			cols += count(shot, new int[] { x, b[1], 1, b[3] }, 0xffffff) > 0 ? "#" : " ";
		}
		assertTrue(cols.trim().split(" +").length >= 4, "[" + cols + "]");
		Emu.key('7');
		waitMode(OPTIONS);
	}

	@Test
	void landscapeShowsTheWarningAndPortraitBringsBackTheScreen() throws Exception {
		toOptions(null);
		turn(220, 176);
		assertEquals(LANDSCAPE, mode());
		Container dialog = (Container) Emu.get(Emu.get(g, "landscapeScreen"), "firstChild");
		assertEquals("Landscape mode not supported.", text((Sprite) Emu.get(dialog, "firstChild")));
		Emu.key(Emu.DOWN);
		assertEquals(LANDSCAPE, mode(), "keys wait");
		turn(176, 220);
		assertEquals(OPTIONS, mode());
		Emu.key(Emu.DOWN);
		assertEquals(2, menu().getSelectedItemType(), "the menu works again");
	}

	void turn(final int w, final int h) throws Exception {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Emu.display().getDisplay().callSerially(() -> {
			g.sizeChanged(w, h);
			done.countDown();
		});
		done.await();
		Emu.frames(3);
	}

	@Test
	void getMoreGamesOnlyWithTheJadAttributesOpensTheUrlAndExits() throws Exception {
		Emu.platformRequest = null;
		toOptions(jad("gmg_off", "GMG-Mode: off\nGMG-URL: http://more.example/\n"));
		assertFalse(items().contains(10));
		Emu.stop();
		toOptions(jad("gmg_on", "GMG-Mode: on\nGMG-URL: http://more.example/\n"));
		assertEquals(10, (int) items().get(items().size() - 1));
		choose(10);
		waitMode(GMG);
		Emu.key(STAR);
		waitMode(OPTIONS);
		assertNull(Emu.platformRequest);
		choose(10);
		waitMode(GMG);
		Emu.display().keyPressed(POUND);
		assertTrue(ended(), "exits");
		assertEquals("http://more.example/", Emu.platformRequest);
	}

	/** The RGB of the pixel x, y of a MIDP image. */
	static int rgb(javax.microedition.lcdui.Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}

	@Test
	void fontMeasuresTextAfterDrawingItAndWrapsTheWordAfterANewline() throws Exception {
		g = Emu.start(null);
		BitmapFont font = new BitmapFont("/ErnestReg10pxCaps.gfnt");
		LayoutSpec oneLine = new LayoutSpec(0, 0, 0, 0);
		int width = font.getTextWidth("ABCD", oneLine);
		assertTrue(font.getTextWidth("AB", oneLine) < width);
		font.drawText(javax.microedition.lcdui.Image.createImage(60, 20).getGraphics(), "ABCD", 0, 10, oneLine);
		assertEquals(width, font.getTextWidth("ABCD", oneLine), "not the width of the text measured before");
		font.wrapText("AB \nCD EF", new LayoutSpec(0, 0, 0, 1000));
		assertEquals(java.util.Arrays.asList("AB", "CD EF"), font.lines);
	}

	@Test
	void animationCopySpriteLimitsAndMoverSetupKeepTheirOwnState() throws Exception {
		g = Emu.start(null);
		javax.microedition.lcdui.Image sheet = javax.microedition.lcdui.Image.createImage(8, 4);
		Animation anim = new Animation(sheet, 0, 0, 4, 4, 2);
		anim.copy().clear();
		assertTrue(anim.paint(sheet.getGraphics(), 0, 0), "the original keeps its frames");
		Sprite free = new Sprite(10, 50);
		free.setEdgeMode((byte) 0);
		assertTrue(free.tick((byte) 1), "mode 0 leaves the sprite");
		Sprite clamped = new Sprite(10, 50);
		clamped.setLimits(0, 0, 100, 40);
		clamped.setEdgeMode((byte) 9);
		assertTrue(clamped.tick((byte) 1));
		assertEquals(40, clamped.position[1], "mode 9 clamps");
		Sprite ball = new Sprite(10, 50);
		BoundedMover mover = new BoundedMover(ball, 16);
		mover.setAttribute(1, 0);
		mover.setAttribute(3, -60);
		mover.apply();
		assertEquals(0, ball.position[1], "bounced off 0");
		mover.setup(ball, 16);
		mover.setAttribute(1, 0);
		mover.setAttribute(10220222, 1);
		mover.setAttribute(3, -60);
		mover.apply();
		assertEquals(0, ball.position[1], "the first bounce after setup is within the limit of one");
	}

	@Test
	void clippedImageSpriteShowsItsFrameAtItsPositionOrTheWholeSheetAtItsOffset() throws Exception {
		g = Emu.start(null);
		javax.microedition.lcdui.Image sheet = javax.microedition.lcdui.Image.createImage(8, 4);
		javax.microedition.lcdui.Graphics sg = sheet.getGraphics();
		sg.setColor(0xff0000);
		sg.fillRect(0, 0, 4, 4);
		sg.setColor(0x0000ff);
		sg.fillRect(4, 0, 4, 4);
		int[] right = { 4, 0, 4, 4 };
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(30, 30);
		new ImageSprite(3, 0, sheet, right, null).paint(screen.getGraphics(), 10, 10);
		for (int x = 11; x < 15; x++) {
			assertEquals(0x0000ff, rgb(screen, x, 9), "the right frame at x " + x);
		}
		screen = javax.microedition.lcdui.Image.createImage(30, 30);
		new ImageSprite(0, 0, sheet, right, new int[] { 1, 2 }).paint(screen.getGraphics(), 10, 10);
		assertEquals(0xff0000, rgb(screen, 11, 12), "the sheet drawn at the offset");
		assertEquals(0x0000ff, rgb(screen, 15, 12));
	}
}
