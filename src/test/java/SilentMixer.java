/*
 * Supplies a Java Sound mixer whose source lines accept audio, discard it, and block the writer
 * for about as long as the bytes would take to play. The provider advertises one fixed Mixer.Info
 * and returns a fresh Card on every getMixer call. Each Card reports a single SourceDataLine line
 * type and builds a new Silent line on every getLine. A Silent line keeps only its format and its
 * open and running flags; position, level and controls are fixed values.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card: a Java Sound mixer whose lines take the audio and drop it, at the speed a
 * real line would play it. The test machine has no audio device, and without a line the emulator's MIDI
 * player cannot open.
 */
public final class SilentMixer extends MixerProvider {
	/**
	 * The empty braces make an anonymous subclass, needed because the Mixer.Info constructor is
	 * protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "drops all audio", "1") {
	};
	private static final Line.Info LINE = new Line.Info(SourceDataLine.class);

	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }
	/**
	 * The requested info is ignored, and no state is shared between the cards returned.
	 */
	public Mixer getMixer(Mixer.Info info) { return new Card(); }

	static final class Card implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		/**
		 * This is true when the requested class is SourceDataLine or one of its supertypes, such
		 * as Line or DataLine; a Clip or TargetDataLine request is refused.
		 */
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		public Line getLine(Line.Info info) { return new Silent(); }
		public int getMaxLines(Line.Info info) { return javax.sound.sampled.AudioSystem.NOT_SPECIFIED; }
		/**
		 * Lines handed out by getLine are not tracked, so this list stays empty.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/** A line that plays nothing, taking as long as the sound lasts. */
	static final class Silent implements SourceDataLine {
		/**
		 * This default holds until open(format) replaces it: 44.1 kHz, 16-bit, stereo, signed,
		 * little-endian, which gives 4 bytes per frame.
		 */
		private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		private boolean open, running;

		public void open(AudioFormat format, int bufferSize) { open(format); }
		public void open(AudioFormat format) { this.format = format; open = true; }
		public void open() { open = true; }
		public int write(byte[] b, int off, int len) {
			try {
				// For example, 4096 bytes at the default format give 1000*4096/(4*44100) ≈ 23.2,
				// truncated to 23 ms; the max keeps tiny writes pausing at least 1 ms.
				Thread.sleep(Math.max(1, (long) (1000L * len / (format.getFrameSize() * format.getFrameRate()))));
			} catch (InterruptedException e) {
				// This restores the interrupt flag for the caller; the write still reports every
				// byte as taken.
				Thread.currentThread().interrupt();
			}
			return len;
		}
		public void drain() { }
		public void flush() { }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return 4096; }
		/**
		 * The full buffer is always free, so writers never wait for space, and write's sleep alone
		 * sets the pace.
		 */
		public int available() { return 4096; }
		public int getFramePosition() { return 0; }
		public long getLongFramePosition() { return 0; }
		public long getMicrosecondPosition() { return 0; }
		public float getLevel() { return 0; }
		public Line.Info getLineInfo() { return LINE; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
