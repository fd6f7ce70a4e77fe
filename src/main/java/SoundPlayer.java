import javax.microedition.lcdui.Canvas;

/**
 * An interface for a generic class that can play sound
 *
 */
public interface SoundPlayer
{
	/**
	 * Writes sound data to the SoundPlayer
	 * @param data the sound file
	 * @param format 1 = MIDI, else WAV
	 * @return the sound's id, for play()
	 */
	public int writeBytes(final byte[] data, final int format);
	
	/**
	 * Set the range of notes on the SoundPlayer
	 * @param pStart the first note
	 * @param pEnd the last note
	 */
	public void setRange(final int pStart, final int pEnd);
	
	/**
	 * Sets the number of loops to play the set range
	 * @param pLoops the number of loops to play
	 */
	public void setLoop(final int pLoops);
	
	/** Shut down and release system resources */
	public void release();
	
	/**
	 * Attaches the player to a Canvas
	 * @param pCanvas the Canvas to attach to
	 */
	public void attach(final Canvas pCanvas);
	
	
	/**
	 * Set the playback volume
	 * @param level - volume level
	 */
	public void setVolume(final int level);
	
	/**
	 * Plays a sound written with writeBytes
	 * @param id the handle that writeBytes returned
	 * @param repeats 0 loops for ever, 1 plays once
	 */
	public void play(final int id, final int repeats);
	
}
