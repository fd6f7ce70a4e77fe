/*
 * Holds a list of drawable frames and steps through them on each game tick: looping forward,
 * bouncing back and forth, or following an index sequence, until an optional loop limit is
 * reached. addFrame, setFrames and clear all go through reset, which recomputes the union of the
 * frame bounds and pauses an animation that has exactly one frame. tick moves frameIndex, and
 * paint draws the frame at that index. copy builds a new instance with its own frame array that
 * holds the same frame objects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	
	private int[] sequence;
	private int frameDelay = 1;
	private int frameIndex = 0;
	/**
	 * Used only in mode 1: 3 moves forward through the frames, 4 moves backward.
	 */
	private transient int pingDirection = 3;
	/**
	 * 65535 lets the animation loop without limit, since tick checks for this value before it
	 * finishes.
	 */
	private transient int maxLoops = 65535;
	/**
	 * When zero or more, tick uses this instead of the last array index as the frame where it
	 * wraps or turns.
	 */
	private int frameLimit = -1;
	private transient int loopCount = 0;
	private transient int tickCount = 0;
	/**
	 * The tick number handled most recently, so a second call with the same number does nothing.
	 */
	private transient int lastTick;
	/**
	 * Smallest {x, y, w, h} rect that encloses the bounds of every frame, kept up to date by
	 * computeBounds.
	 */
	private int[] unionBounds;
	/**
	 * Filled from unionBounds only while its width and height are both zero, so a value given
	 * through setCachedBounds is kept.
	 */
	int[] cachedBounds = new int[4];
	boolean paused = false;
	private transient boolean visible = true;
	Animation next = null;
	/**
	 * 0 loops forward, 1 bounces back and forth, 2 plays the indices in sequence.
	 */
	private int mode = 0;
	private int sequenceIndex = 0;
	private Backdrop[] frames = new Backdrop[0];
	private boolean active = true;
	private static Backdrop defaultFrame;
	static Animation EMPTY;
	static {
        int[] zeros = {0, 0, 0, 0};
        // The default frame is a RectWidget without bounds, so it paints nothing.
        defaultFrame = new RectWidget();
        // Shared instance that clear refuses to empty.
        EMPTY = new Animation();
 }
	
	private boolean debug = false;

	
	public Animation() {
		this(defaultFrame);
	}

	public Animation(Image image) {
		this(new ImageSprite(image));
	}
	
	public Animation(Image image, int x, int y, int frameWidth, int frameHeight, int frameCount) {
		// Wrap mode 15 lays the frames out left to right, and 127 keeps them on one row.
		this(image, x, y, frameWidth, frameHeight, frameCount, 15, 127);
	}
	
	public Animation(Image image, int startX, int startY, int frameWidth, int frameHeight, 
			int frameCount, int wrapMode, int columnsPerRow) {
		// Cuts frameCount frames from a sheet. With wrapMode 15, frameWidth 16, columnsPerRow 4
		// and startX 0, frames 0 to 3 sit at x 0, 16, 32, 48, and frame 4 goes back to x 0 one
		// frameHeight lower. Mode 16 swaps the roles of x and y, so frames run down columns.
		int currentX = startX;
		int currentY = startY;
		for (int i = 0; i < frameCount; i++) {
			// 127 means the frames never wrap to a new row or column
			if (columnsPerRow != 127 && i > 0 && i % columnsPerRow == 0) {
				switch (wrapMode) {
				case 15:
					currentX = startX;
					currentY += frameHeight;
					break;
				case 16:
					currentY = startY;
					currentX += frameWidth;
					break;
				}
			}
			int[] bounds = GameCanvas.makeRect(currentX, currentY, frameWidth, frameHeight);
			// Each frame is an ImageSprite at 0,0 that is clipped to its own rect of the sheet.
			addFrame(new ImageSprite(0, 0, image, bounds, null));
			switch (wrapMode) {
			case 15:
				currentX += frameWidth;
				break;
			case 16:
				currentY += frameHeight;
				break;
			}
		}
	}
	
	public Animation(Backdrop frame) {
		addFrame(frame);
		computeBounds();
		updateCachedBounds();
	}

	public Animation(boolean empty) {
		// Has no frames, so the union bounds come out as all zeros.
		computeBounds();
	}

	public final boolean paint(Graphics g, int refX, int refY) {
		// 65535 marks an animation that has finished playing
		if (frameIndex == 65535) {
			return false;
		}
		// A hidden animation still counts as running, so paint returns true without drawing.
		if (!visible) {
			return true;
		}
		return frames[frameIndex].paint(g, refX, refY);
	}
	
	public final void pause() {
		this.paused = true;
	}

	public final Backdrop frameAt(int index) {
		return frames[index];
	}

	public final void resume() {
		this.paused = false;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final int getFrame() {
		return this.frameIndex;
	}
	
	public final Backdrop currentFrame() {
		if (this.frames != null && this.frameIndex < this.frames.length && this.frameIndex >= 0) {
			return this.frames[this.frameIndex];
		}
		return null;
	}

	public final void setFrame(int index) {
		if (index >= 0 && index <= frames.length - 1) {
			frameIndex = index;
		}
		// An index out of range is ignored, but the tick count still resets, so the frame delay
		// starts over.
		tickCount = 0;
	}
	
	public final void addFrame(Backdrop frame) {
		// The array grows by one per call. reset then unpauses the animation once it has more than
		// one frame.
		Backdrop[] newFrames = new Backdrop[frames.length + 1];
		System.arraycopy(frames, 0, newFrames, 0, frames.length);
		newFrames[frames.length] = frame;
		frames = newFrames;
		reset();
	}
	
	private final void reset() {
		computeBounds();
		updateCachedBounds();
		if (frames.length == 1) {
			paused = true;
		} else {
			paused = false;
		}
	}
	
	public final void rewind() {
		// pingDirection and active are left as they are.
		this.frameIndex = 0;
		this.sequenceIndex = 0;
		this.loopCount = 0;
	}
	
	public final void setNext(Animation next) {
		this.next = next;
	}
	
	final boolean tick(int tickNumber) {
		// While a redraw countdown runs, or when this tick was already handled, the current state
		// is returned with no change.
		if (GameCanvas.redrawCountdown != 0 || lastTick == tickNumber) {
			return active;
		}
		lastTick = tickNumber;
		// The frame only moves on every frameDelay-th tick. With delay 3, the first two calls just
		// return true and the third resets the count and moves the frame.
		if (++tickCount < frameDelay) {
			return true;
		} else {
			tickCount = 0;
		}
		int lastFrame = frames.length - 1;
		if (frameLimit >= 0) {
			lastFrame = frameLimit;
		}
		switch (mode) {
		// After the last frame the index wraps to 0 and one loop is counted. With maxLoops 2, the
		// second wrap sets the finished marker and clears active.
		case 0:
			frameIndex++;
			if (frameIndex > lastFrame) {
				frameIndex = 0;
				if (++loopCount >= maxLoops && maxLoops != 65535) {
					frameIndex = 65535;
					active = false;
					return false;
				}
			}
			break;
		// With 4 frames the order is 0,1,2,3,2,1,0,1,... and a loop is counted each time index 0
		// turns back to 1.
		case 1:
			switch (pingDirection) {
			case 3:
				if (frameIndex >= lastFrame) {
					frameIndex = (frames.length - 2 > 0 ? (frames.length - 2) : 0);
					pingDirection = 4;
				} else {
					frameIndex++;
				}
				break;
			case 4:
				if (frameIndex <= 0) {
					frameIndex = ((lastFrame + 1 >= 2) ? 1 : 0);
					pingDirection = 3;
					if (++loopCount >= maxLoops && maxLoops != 65535) {
						frameIndex = 65535;
						active = false;
						return false;
					}
				} else {
					frameIndex--;
				}
				break;
			}
			break;
		// A sequence must be set before mode 2 is used. Each step takes the next entry, and a loop
		// is counted when the sequence wraps.
		case 2:
			sequenceIndex++;
			if (sequenceIndex >= sequence.length) {
				sequenceIndex = 0;
				if (++loopCount >= maxLoops && maxLoops != 65535) {
					frameIndex = 65535;
					active = false;
					return false;
				}
			}
			frameIndex = sequence[sequenceIndex];
			break;
		}
		return true;
	}
	
	public final Backdrop[] getFrames() {
		return frames;
	}

	public final void setFrames(Backdrop[] newFrames) {
		// The given array is kept, not copied, and playback starts again at frame 0.
		this.frameIndex = 0;
		this.frames = newFrames;
		reset();
	}
	
	public final void setMaxLoops(int maxLoops) {
		// Resets the loop count and moves an index that is out of range, such as the finished
		// marker, back to frame 0 going forward. A single-frame animation is unpaused so it can
		// count its loops.
		this.maxLoops = maxLoops;
		this.loopCount = 0;
		if (this.frameIndex > this.frames.length - 1 || this.frameIndex < 0) {
			this.pingDirection = 3;
			this.frameIndex = 0;
		}
		if (this.frames.length == 1) {
			this.paused = false;
		}
	}

	 public final void setFrameDelay(int delay) {
		 this.frameDelay = delay;
	 }
	 
	 public final void setCachedBounds(int[] bounds) {
		System.arraycopy(bounds, 0, this.cachedBounds, 0, 4);
	}
	
	public final void updateCachedBounds() {
		if (cachedBounds[2] == 0 && cachedBounds[3] == 0) {
			int[] unionBounds = getUnionBounds();
			System.arraycopy(unionBounds, 0, this.cachedBounds, 0, 4);
		}
	}
	public final int[] getUnionBounds() {
		if (unionBounds == null) {
			return null;
		} else {
			return unionBounds;
		}
	}
	public final void setUnionBounds(int[] bounds) {
		// Copies into the existing array, so the caller's array is not kept.
		unionBounds[0] = bounds[0];
		unionBounds[1] = bounds[1];
		unionBounds[2] = bounds[2];
		unionBounds[3] = bounds[3];
	}
	public final void refresh() {
		computeBounds();
	}
	/**
	 * Example: first frame {0,0,10,10} and second {-5,2,10,10}. x moves to -5 and the width grows
	 * to 15. The right edge 5 stays inside, and the bottom 12 raises the height to 12, giving
	 * {-5,0,15,12}.
	 */
	private final void computeBounds() {
		if (unionBounds == null) {
			unionBounds = new int[4];
		}
		if (frames.length == 0) {
			unionBounds[0] = 0;
			unionBounds[1] = 0;
			unionBounds[2] = 0;
			unionBounds[3] = 0;
			return;
		}
		Backdrop firstFrame = frames[0];
		int[] firstBounds = firstFrame.getBounds();
		// If the first frame has no bounds, the union keeps its earlier values.
		if (firstBounds == null) {
			return;
		}
		unionBounds[0] = firstBounds[0];
		unionBounds[1] = firstBounds[1];
		unionBounds[2] = firstBounds[2];
		unionBounds[3] = firstBounds[3];
		for (int i = 1; i < frames.length; i++) {
			Backdrop frame = frames[i];
			int[] frameBounds = frame.getBounds();

			if (frameBounds[0] < unionBounds[0]) {
				unionBounds[2] += unionBounds[0] - frameBounds[0];
				unionBounds[0] = frameBounds[0];
			}
			if (frameBounds[1] < unionBounds[1]) {
				unionBounds[3] += unionBounds[1] - frameBounds[1];
				unionBounds[1] = frameBounds[1];
			}
			if (frameBounds[0] + frameBounds[2] - unionBounds[0] > unionBounds[2]) {
				unionBounds[2] = frameBounds[0] + frameBounds[2] - unionBounds[0];
			}
			if (frameBounds[1] + frameBounds[3] - unionBounds[1] > unionBounds[3]) {
				unionBounds[3] = frameBounds[1] + frameBounds[3] - unionBounds[1];
			}
		}
	}
	public final void clear() {
		if (this == EMPTY) {
			return;
		}
		for (int i = 0; i < frames.length; i++) {
			// Nulls the entries of the old array before replacing it. A copy has its own array, so
			// its frames are not touched.
			frames[i] = null;
		}
		this.frames = new Backdrop[0];
		computeBounds();
		reset();
	}
	public final Animation copy() {
		final Animation copy = new Animation();
		// Only the array is new. The copy paints the same frame objects as this animation.
		final Backdrop[] ownFrames = new Backdrop[frames.length];
		System.arraycopy(frames, 0, ownFrames, 0, frames.length);
		copy.setFrames(ownFrames);
		copy.frameDelay = frameDelay;
		copy.mode = mode;
		// Set after setFrames, because setFrames resets state through reset.
		copy.setMaxLoops(maxLoops);
		copy.next = next;
		copy.setFrame(frameIndex);
		copy.setCachedBounds(cachedBounds);
		if (sequence != null) {
			copy.sequence = sequence;
			// Starting at -1 makes the copy's first tick land on sequence entry 0.
			copy.sequenceIndex = -1;
			copy.mode = 2;
			copy.frameIndex = sequence[0];
		}
		// Applied last, because setFrames and setMaxLoops change paused.
		if (paused) {
			copy.paused = true;
		} else {
			copy.paused = false;
		}
		return copy;
	}
}
