/**
 * Moves a sprite by a velocity each frame, keeping it within bounds
 * 
 */
public final class MotionController extends Effect
{
	/** The velocity on each axis */
	private int[] velocity;

	/** The movement applied each frame */
	private int[] delta;

	/** The damping added to each axis of the velocity */
	private int[] axisDamping;
	/** The current fixed point location of the sprite */
	private int[] current;
	/** The increment value to apply to our velocity */
	private int damping;

	private int minDamping;
	
	private int decay;

	private boolean dirty;
	
	private int lastX;
	private int lastY;

	private int minX, maxX, minY, maxY;

	/**
	 * Creates a MotionController for the Sprite provided
	 * @param sprite the sprite to control
	 */
	public MotionController(Sprite sprite)
	{
		super(sprite, 17);
		dirty = true;
		velocity = new int[] { 0, 0 };
		delta = new int[] { 0, 0 };
		axisDamping = new int[] { 0, 0 };
		current = new int[] { 0, 0 };

		// Bounds default to the whole int range, so nothing clamps until they are set.
		minX = Integer.MIN_VALUE;
		maxX = Integer.MAX_VALUE;
		minY = Integer.MIN_VALUE;
		maxY = Integer.MAX_VALUE;
	}

	/**
	 * Moves the sprite and bounces or clamps it at its bounds
	 */
	public final void apply()
	{
		//if we've moved by another source, recalculate the 'true' current x y
		if (lastX != target().position[0] || lastY != target().position[1])
		{
			// The sprite was moved by another source, or this is the first call away from the
			// origin. Restart from its pixel position and drop the fraction.
			current[0] = GameCanvas.toFixed(target().position[0]);
			current[1] = GameCanvas.toFixed(target().position[1]);
		}

		// delta is recomputed only after velocity or damping has changed.
		if (dirty)
		{
			axisDamping[0] = damping;
			axisDamping[1] = damping;
			delta = GameCanvas.fixedMulArray(velocity, axisDamping);
			
			dirty = false;
		}

		current[0] += delta[0];
		current[1] += delta[1];

		// Bounds are compared in the same fixed format as current, so they must be set as fixed
		// values. Only motion toward a bound clamps. In mode 8 that axis's velocity flips;
		// otherwise the sprite rests at the bound.
		if (velocity[0] < 0 && current[0] <= minX)
		{
			current[0] = minX;
			bounceX();
		}
		else if (velocity[0] > 0 && current[0] >= maxX)
		{
			current[0] = maxX;
			bounceX();
		}

		if (velocity[1] < 0 && current[1] <= minY)
		{
			current[1] = minY;
			bounceY();
		}
		else if (velocity[1] > 0 && current[1] >= maxY)
		{
			current[1] = maxY;
			bounceY();
		}

		// Damping falls by decay each frame down to minDamping, and decay stops once damping is 0.
		if (decay != 0 && damping != 0)
		{
			damping -= decay;
			if (damping <= minDamping)
			{
				damping = minDamping;
			}
			dirty = true;
		}

		lastX = GameCanvas.fixedToIntRounded(current[0]);
		lastY = GameCanvas.fixedToIntRounded(current[1]);
if (this.target() != null)
{
	this.target().position[0] = lastX;
	this.target().position[1] = lastY;
}
	}

	private Sprite target()
	{
		return super.target;
	}

	private void bounceX()
	{
		if (mode == 8)
		{
			velocity[0] = 0 - velocity[0];
			dirty = true;
		}
	}
	private void bounceY()
	{
		if (mode == 8)
		{
			velocity[1] = 0 - velocity[1];
			dirty = true;
		}
	}
	/**
	 * Key 3 takes a whole number and converts it, while key 10220220 takes a fixed value, and both
	 * drop the sign. Keys 0 and 1 are refused. Bound keys leave dirty alone because delta does not
	 * use them.
	 */
	public final boolean setAttribute(int key, int value)
	{
		switch(key)
		{
		case 0:
		case 1:
			return false;
		case 3:
			damping = GameCanvas.toFixed(Math.abs(value));
			dirty = true;
			return true;
		case 1105022:
			velocity[0] = value;
			dirty = true;
			return true;
		case 1105023:
			velocity[1] = value;
			dirty = true;
			return true;
		case 1105024:
			minX = value;
			return true;
		case 1105025:
			maxX = value;
			return true;
		case 1105026:
			minY = value;
			return true;
		case 1105027:
			maxY = value;
			return true;
		case 10220220:
			damping = Math.abs(value);
			dirty = true;
			return true;
		case 10220221:
			decay = value;
			return true;
		case 1506061:
			minDamping = value;
			return true;
		}
		return super.setAttribute(key, value);
	}
	
	public final int getAttribute(int key)
	{
		switch(key)
		{
		case 0:
			return -1;
		case 1:
			return -1;
		case 3:
			// Returns the integer part only.
			return GameCanvas.fixedToInt(damping);
		case 1105022:
			return velocity[0];
		case 1105023:
			return velocity[1];
		case 1105024:
			return minX;
		case 1105025:
			return maxX;
		case 1105026:
			return minY;
		case 1105027:
			return maxY;
		case 708031:
			return current[0];
		case 708032:
			return current[1];
		case 708033:
			return delta[0];
		case 708034:
			return delta[1];
		case 10220220:
			return damping;
		case 10220221:
			return decay;
		case 1506061:
			return minDamping;
		}
		return super.getAttribute(key);
	}
}
