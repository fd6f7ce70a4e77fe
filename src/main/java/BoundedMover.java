/**
 * Moves one coordinate of a sprite in fixed-point units between a lower and an upper bound, with
 * optional acceleration kept inside a speed range. Each apply first rereads the sprite if
 * something else moved it, then updates the velocity and adds it to the position. At a bound it
 * reflects, or, once the bounce limit is passed, wraps, stops or drops that bound depending on
 * mode. Each bound event calls notifyListener with an event code, and a false result ends the step
 * before the sprite is written. Settings are read and written through numeric keys.
 */
public final class BoundedMover extends Effect {
	/**
	 * 127 means bounces are not limited.
	 */
	private int maxBounces = 127;
	private int bounceCount = 0;
	private int acceleration;
	private int maxSpeed = GameCanvas.fixedMax;
	private int minSpeed = 0;
	private int position;
	/**
	 * The integer value last written to the sprite, compared in apply to notice moves made
	 * elsewhere.
	 */
	private int lastPosition;
	private int minBound;
	private int maxBound;
	private int velocity;

	public BoundedMover(Sprite target, int axis) {
		super(target, axis);
		setup(target, axis);
	}
	
	public final void setup(Sprite target, int axis) {
		super.attach(target, axis);
		this.value3 = 0;
		this.velocity = 0;
		this.minValue = Integer.MIN_VALUE;
		this.maxValue = Integer.MAX_VALUE;
		this.minBound = GameCanvas.fixedMin;
		this.maxBound = GameCanvas.fixedMax;
		this.mode = 10;
		this.maxBounces = 127;
		this.bounceCount = 0;
		// Axis 15 drives position[0]. Any other value drives position[1].
		if (axis == 15) {
			this.position = GameCanvas.toFixed(target.position[0]);
		} else {
			this.position = GameCanvas.toFixed(target.position[1]);
		}
	}
	
	public final void apply() {
		// A mover at rest does not reread or write the sprite at all.
		if (velocity == 0 || target == null) {
			return;
		}
		// pick up moves of the sprite made elsewhere
		if (type == 15) {
			if (lastPosition != ((Sprite) target).position[0]) {
				position = GameCanvas.toFixed(((Sprite) target).position[0]);
			}
		} else if (lastPosition != ((Sprite) target).position[1]) {
			position = GameCanvas.toFixed(((Sprite) target).position[1]);
		}
		if (acceleration != 0) {
			// Acceleration changes the size of the speed in either direction, and that size is
			// clamped between minSpeed and maxSpeed. Example: velocity -3, acceleration 1,
			// maxSpeed 3 gives -4, which is clamped to -3.
			if (this.velocity >= 0) {
				this.velocity += this.acceleration;
				if (this.velocity > this.maxSpeed) {
					this.velocity = this.maxSpeed;
				} else if (this.velocity < this.minSpeed) {
					this.velocity = this.minSpeed;
				}
			} else {
				this.velocity -= this.acceleration;
				if (this.velocity < 0 - this.maxSpeed) {
					this.velocity = 0 - this.maxSpeed;
				} else if (this.velocity > 0 - this.minSpeed) {
					this.velocity = 0 - this.minSpeed;
				}
			}
		}
		position += velocity;
		// Only moves toward the bound count, so a position that was just reflected does not
		// trigger again.
		if (position <= minBound && velocity < 0) {
			bounceCount++;
			if (bounceCount > maxBounces && maxBounces != 127) {
				switch (mode) {
				case 7:
					final int minBound = this.minBound;
					if (!notifyListener(7)) {
						return;
					}
					if (velocity < 0) {
						// Wraps by the overshoot. With bounds 0 and 100, a position of -5 becomes
						// 95.
						position = maxBound + (position - minBound);
					}
					break;
				case 9:
					// Stops at the bound after the listener has been told.
					this.position = this.minBound;
					if (!notifyListener(9)) {
						return;
					}
					this.velocity = 0;
					break;
				default:
					// Removes the lower limit, so later steps pass freely.
					this.minBound = GameCanvas.fixedMin;
					if (!notifyListener(10)) {
						return;
					}
					break;
				}
			} else {
				this.position = this.minBound;
				// Reflects off the bound with event 1. The upper bound uses event 0.
				this.velocity = Math.abs(this.velocity);
				if (!notifyListener(1)) {
					return;
				}
			}
		} else if (position >= maxBound && velocity > 0) {
			bounceCount++;
			if (bounceCount > maxBounces && maxBounces != 127) {
				switch (mode) {
				case 7:
					final int maxBound = this.maxBound;
					if (!notifyListener(7)) {
						return;
					}
					if (velocity > 0) {
						position = minBound + (position - maxBound);
					}
					break;
				case 9:
					this.position = this.maxBound;
					if (!notifyListener(9)) {
						return;
					}
					this.velocity = 0;
					break;
				default:
					this.maxBound = GameCanvas.fixedMax;
					if (!notifyListener(10)) {
						return;
					}
					break;
				}
			} else {
				this.position = this.maxBound;
				this.velocity = 0 - this.velocity;
				if (!notifyListener(0)) {
					return;
				}
			}
		}
		syncPosition();
	}
	 
	private final void syncPosition() {
		// Writes the rounded position to the axis that base attribute 5 reports, where 15 means x.
		lastPosition = GameCanvas.fixedToIntRounded(position);
		if (getAttribute(5) == 15) {
			((Sprite) target).position[0] = lastPosition;
		} else {
			((Sprite) target).position[1] = lastPosition;
		}
	}
	
	public final int getAttribute(int attribute) {
		switch (attribute) {
		case 10220220:
			return velocity;
		case 10220222:
			return maxBounces;
		case 2212041:
			return position;
		case 3:
			// Key 3 gives the velocity as a rounded integer. Key 10220220 gives it in fixed-point.
			return GameCanvas.fixedToIntRounded(velocity);
		default:
			return super.getAttribute(attribute);
		}
	}
	
	public final boolean setAttribute(int attribute, int value) {
		switch (attribute) {
		case 10220220:
			velocity = value;
			return true;
		case 10220222:
			maxBounces = value;
			return true;
		case 905072:
			// Speed limits are stored as sizes, so the sign of the value is ignored.
			maxSpeed = Math.abs(value);
			return true;
		case 1110031:
			minSpeed = Math.abs(value);
			return true;
		case 2212041:
			position = value;
			return true;
		case 905071:
			acceleration = value;
			return true;
		case 0:
			// Keys 0 and 1 take integer bounds and store both the integer and the fixed-point
			// form.
			maxValue = value;
			maxBound = GameCanvas.toFixed(value);
			return true;
		case 1:
			minValue = value;
			minBound = GameCanvas.toFixed(value);
			return true;
		case 3:
			velocity = GameCanvas.toFixed(value);
			return true;
		default:
			// Unknown keys are passed to the base class, and true is returned either way.
			super.setAttribute(attribute, value);
			return true;
		}
	}
	
	public final void snapToBound() {
		// A positive velocity snaps to the upper bound. Zero or negative snaps to the lower one.
		if (velocity > 0) {
			this.position = this.maxBound;
			syncPosition();
			return;
		}
		this.position = this.minBound;
		syncPosition();
	}
}
