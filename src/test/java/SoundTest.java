import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Which MMAPI players the game's Renderer starts and stops, driven by keys through the real MIDlet. */
class SoundTest {
	static final int OPTIONS = 111, GAME = 107, VOLUME_ITEM = 8, CONTINUE_ITEM = 1;

	static BounceGame game;

	static Player[] players() throws Exception {
		return (Player[]) Emu.get(GameCanvas.audio, "players");
	}

	/** The live player of a sound by its audio.dat name, or null. */
	static Player player(String name) throws Exception {
		// Maps audio.dat names to indexes into players(). A name the game never loaded gives null.
		Integer id = (Integer) ((Hashtable<?, ?>) Emu.get(game, "soundIds")).get(name);
		return id == null ? null : players()[id];
	}

	static void assertPlaying(Player p) {
		assertNotNull(p);
		assertEquals(Player.STARTED, p.getState());
	}

	/** No player is playing: each is gone or closed. */
	static void assertSilent() throws Exception {
		for (Player p : players()) {
			assertTrue(p == null || p.getState() == Player.CLOSED, "a player still plays");
		}
	}

	static int mode() throws Exception {
		return ((Number) Emu.get(game, "mode")).intValue();
	}

	/** Waits for a mode of the shell; in the options menu also until the menu takes keys. */
	static void waitMode(int mode) throws Exception {
		// Up to 40 × 5 = 200 frames before the mode is asserted.
		for (int i = 0; i < 40 && mode() != mode; i++) {
			Emu.frames(5);
		}
		assertEquals(mode, mode());
		Object idle = Emu.get(CarouselMenu.class, "MODE_IDLE");
		// Up to 200 more frames for the carousel to idle. This loop has no assertion, so a menu
		// that never idles falls through.
		for (int i = 0; i < 40 && mode == OPTIONS && !idle.equals(Emu.get(Emu.get(game, "optionsMenu"), "mode")); i++) {
			Emu.frames(5);
		}
	}

	static void start(boolean inMemory) throws Exception {
		game = Emu.start(null, inMemory);
	}

	/** From a start: language, the two splash screens, then the game selector. */
	static void toSelector(boolean inMemory) throws Exception {
		start(inMemory);
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.FIRE);
		for (int i = 0; i < 40 && Emu.get(game, "mainMenu") == null; i++) {
			Emu.frames(5);
		}
		assertNotNull(Emu.get(game, "mainMenu"));
	}

	/** From the selector to the options menu of a slot (0 Blast, 1 Bounce, 2 Drop). */
	static void toOptions(int slot) throws Exception {
		// Three slots, so at most three Right presses. The 15 frames let the selector settle
		// between them.
		for (int i = 0; i < 3 && game.slot != slot; i++) {
			Emu.key(Emu.RIGHT);
			Emu.frames(15);
		}
		assertEquals(slot, game.slot);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
	}

	/** Moves the options menu down to the item of that type. */
	static void select(int type) throws Exception {
		CarouselMenu menu = (CarouselMenu) Emu.get(game, "optionsMenu");
		for (int i = 0; i < 10 && menu.getSelectedItemType() != type; i++) {
			Emu.key(Emu.DOWN);
			// Waits for the menu to idle again before the next Down press.
			waitMode(OPTIONS);
		}
		assertEquals(type, menu.getSelectedItemType());
	}

	static void restart() throws Exception {
		Emu.stop();
		// Not in memory, so what the previous run stored is read back after the restart.
		toSelector(false);
	}

	@Test
	void themeLoopsInTheMenu() throws Exception {
		toSelector(true);
		Player theme = player("theme");
		assertPlaying(theme);
		// repeats 0 = loop for ever (MicroEmulator's MIDI player keeps the count here)
		assertEquals(-1, Emu.get(theme, "iLoopCount"));
	}

	/**
	 * One channel: a shot's sound in Blast takes over from the theme and plays once. An unknown id (Bounce
	 * plays effects it never loaded, id -1) is skipped and leaves the theme playing.
	 */
	@Test
	void effectPlaysOnceInTheOnlyChannelAndUnknownIdsAreSkipped() throws Exception {
		toSelector(true);
		toOptions(0);
		Emu.key(Emu.FIRE); // new game
		waitMode(GAME);
		Emu.frames(10);
		Player theme = player("theme");
		assertPlaying(theme);
		// Both ids lie outside the players array, and neither may replace the theme.
		MenuScreen.playSound(-1, 1);
		MenuScreen.playSound(players().length, 1);
		assertPlaying(player("theme"));

		// the first Fire may close the level popup; the next one shoots
		for (int i = 0; i < 5 && player("shoot") == null; i++) {
			Emu.display().keyPressed(Emu.FIRE);
			Emu.frames(1);
			Emu.display().keyReleased(Emu.FIRE);
			Emu.frames(1);
		}
		Player shot = player("shoot");
		assertNotNull(shot);
		assertEquals(1, Emu.get(shot, "iLoopCount"));
		// One channel: the shot closes the theme and empties its slot.
		assertEquals(Player.CLOSED, theme.getState());
		assertNull(player("theme"));
	}

	/** Each game's own theme: a new player at the start, closed on pause ('0'), a new one on continue. */
	@Test
	void gameThemeStopsOnPauseAndPlaysAgainOnContinue() throws Exception {
		for (int slot = 0; slot < 3; slot++) {
			toSelector(true);
			Player menuTheme = player("theme");
			toOptions(slot);
			Emu.key(Emu.FIRE); // new game
			waitMode(GAME);
			Emu.frames(10);
			Player theme = player("theme");
			assertPlaying(theme);
			assertNotSame(menuTheme, theme, "slot " + slot);
			assertEquals(Player.CLOSED, menuTheme.getState());

			Emu.key('0');
			waitMode(OPTIONS);
			assertEquals(Player.CLOSED, theme.getState(), "slot " + slot);
			assertSilent();

			select(CONTINUE_ITEM);
			Emu.key(Emu.FIRE);
			waitMode(GAME);
			Emu.frames(5);
			assertPlaying(player("theme"));
			assertNotSame(theme, player("theme"));
			// Stopped so the next slot begins from a fresh start.
			Emu.stop();
		}
	}

	/**
	 * Left on the volume item: the new level reaches the Renderer (MicroEmulator's MIDI VolumeControl does
	 * nothing, so the Renderer's level is what can be seen) and is read back after a restart.
	 */
	@Test
	void volumeReachesTheRendererAndSurvivesARestart() throws Exception {
		// Wiped first, so one Left from the starting level gives 90.
		Emu.wipe();
		toSelector(false);
		toOptions(0);
		select(VOLUME_ITEM);
		Emu.key(Emu.LEFT);
		assertEquals(90, Emu.get(GameCanvas.audio, "volume"));
		assertPlaying(player("theme"));

		restart();
		assertEquals(90, MenuScreen.volume);
		assertEquals(90, Emu.get(GameCanvas.audio, "volume"));
		assertTrue(GameCanvas.soundEnabled);
		assertPlaying(player("theme"));
	}

	/**
	 * Volume down to 0 turns the sound off: the theme stops, a game starts no player, and after a restart the
	 * menu stays silent. Fire on the item turns it on again and the theme plays; during a paused game the
	 * game's theme comes back on continue.
	 */
	@Test
	void soundOffSilencesEverythingAndSurvivesARestart() throws Exception {
		Emu.wipe();
		toSelector(false);
		toOptions(2);
		select(VOLUME_ITEM);
		// Ten steps of 10 reach 0 from any level the test can start at.
		for (int i = 0; i < 10; i++) {
			Emu.key(Emu.LEFT);
		}
		assertFalse(GameCanvas.soundEnabled);
		assertSilent();
		select(0);
		Emu.key(Emu.FIRE); // new game
		waitMode(GAME);
		Emu.frames(10);
		assertSilent();

		restart();
		assertFalse(GameCanvas.soundEnabled);
		assertSilent();

		toOptions(1);
		select(VOLUME_ITEM);
		Emu.key(Emu.FIRE); // sound on
		waitMode(OPTIONS);
		assertTrue(GameCanvas.soundEnabled);
		// Fire turns sound back on at 10, not at the 0 it was switched off at.
		assertEquals(10, MenuScreen.volume);
		assertPlaying(player("theme"));

		// off and on again while a game is paused: silent in the menu, the theme on continue
		select(0);
		Emu.key(Emu.FIRE);
		waitMode(GAME);
		Emu.key('0');
		waitMode(OPTIONS);
		select(VOLUME_ITEM);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		assertFalse(GameCanvas.soundEnabled);
		Emu.key(Emu.FIRE);
		waitMode(OPTIONS);
		assertTrue(GameCanvas.soundEnabled);
		// Sound is on again, yet the paused menu starts no player until Continue.
		assertSilent();
		select(CONTINUE_ITEM);
		Emu.key(Emu.FIRE);
		waitMode(GAME);
		Emu.frames(5);
		assertPlaying(player("theme"));
	}
}
