import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The SoundPlayer of the game (MenuScreen.createEngine), on the MMAPI
 * (javax.microedition.media). writeBytes keeps each audio.dat entry under an id
 * 0, 1, 2...; play(id, repeats) starts a new Player for it while the sound is on
 * (GameCanvas.soundEnabled) and the canvas is shown. release() may come from
 * the MIDlet's pauseApp while the game loop plays, hence synchronized.
 */
public class Renderer implements SoundPlayer {
	private Vector sounds = new Vector();
	private Vector formats = new Vector();
	private Player[] players = new Player[0];
	private Canvas canvas;
	// how many sounds may play at once
	private int channels;
	private int volume = 100;

	public Renderer(Canvas canvas) {
		attach(canvas);
	}

	public void setMode(int channels) {
		this.channels = channels;
	}

	/**
	 * Stores a sound
	 * @param data the sound file
	 * @param format 1 = MIDI, else WAV
	 * @return the sound's id
	 */
	public synchronized int writeBytes(byte[] data, int format) {
		sounds.addElement(data);
		formats.addElement(new Integer(format));
		// players grows with the sound list, so players[id] exists for every id this returns.
		Player[] grown = new Player[sounds.size()];
		System.arraycopy(players, 0, grown, 0, players.length);
		players = grown;
		return sounds.size() - 1;
	}

	// Nothing calls setRange or setLoop; play() takes the loop count.
	public void setRange(int start, int end) {
	}

	public void setLoop(int loops) {
	}

	public synchronized void play(int id, int repeats) {
		if (!GameCanvas.soundEnabled || id < 0 || id >= sounds.size()
				|| canvas == null || !canvas.isShown()) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			// With one channel, every live player is closed first, so only one sound plays.
			// Otherwise only this sound's own earlier player is stopped, and other sounds keep
			// playing.
			if (i == id || channels == 1) {
				close(i);
			}
		}
		try {
			String type = ((Integer) formats.elementAt(id)).intValue() == 1 ? "audio/midi" : "audio/x-wav";
			Player p = players[id] = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(id)), type);
			p.realize();
			p.prefetch();
			// MMAPI reads -1 as "loop forever", so repeats 0 means endless; any other count is
			// passed on as is.
			p.setLoopCount(repeats == 0 ? -1 : repeats);
			applyVolume(p);
			p.start();
		} catch (Exception e) {
			// A sound that fails to realize, prefetch or start is closed and its slot set back to
			// null.
			close(id);
		}
	}

	public synchronized void release() {
		for (int i = 0; i < players.length; i++) {
			close(i);
		}
	}

	public void attach(Canvas canvas) {
		this.canvas = canvas;
	}

	public synchronized void setVolume(int level) {
		volume = level;
		for (int i = 0; i < players.length; i++) {
			// Closed players are skipped, because MMAPI throws on getControl of a closed Player.
			if (players[i] != null && players[i].getState() != Player.CLOSED) {
				applyVolume(players[i]);
			}
		}
	}

	private void applyVolume(Player p) {
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		// A player without a VolumeControl plays at the device's own level.
		if (vc != null) {
			vc.setLevel(volume);
		}
	}

	// Stops and closes the live player of a sound; its data stays.
	private void close(int id) {
		Player p = players[id];
		// The slot is cleared before stopping, so it is empty even if close throws.
		players[id] = null;
		if (p != null) {
			try {
				p.stop();
			} catch (Exception ignored) {
			}
			p.close();
		}
	}
}
