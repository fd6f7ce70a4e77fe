/*
 * Draws a number as a row of digit frames from one animation, where the frame index equals the
 * digit. A suffix frame, chosen from the last digit drawn, can follow the digits. Values are
 * wrapped or clamped into the range the digit count allows. Any change clears the cached bounds,
 * and getBounds rebuilds them on demand, which drawAt relies on for alignment.
 */
import javax.microedition.lcdui.Graphics;

public final class Readout extends Sprite {

	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_RIGHT = 1;
	private static final int ALIGN_CENTER = 2;

	private static final int WRAP_MOD = 2;

	private int digitCount;
	private int maxValue;
	private int value;
	private int digitWidth;
	
	private int extraWidth;
	private int[] bounds;
	private int align = ALIGN_LEFT;
	
	private Animation suffix;
	private Sprite suffixSprite;

	private int variableWidth = 0;
	
	private int wrapMode = WRAP_MOD;

	public Readout(int x, int y, int size, Animation header) {
		super(x, y);

		this.setScene(header);
		
		scene.pause();

		// Gives the exclusive upper limit: size 3 allows 0 to 999.
		this.maxValue = GameCanvas.powInt(10, size);
		this.digitCount = size;

		this.value = 0;

		scene.updateCachedBounds();
		
		digitWidth = scene.getUnionBounds()[2];
		
		if (bounds == null) {
			bounds = new int[4];
		}
		
		bounds[2] = digitWidth * digitCount;
		bounds[3] = scene.getUnionBounds()[3];

		setFlag(1024, false);
	}
	
	public Readout(int size, Animation header) {
		this(0, 0, size, header);
	}
	
	public final void setScene(Animation anm) {
		super.setScene(anm);
		
		anm.updateCachedBounds();
		
		digitWidth = anm.getUnionBounds()[2];

		getBounds();

		bounds[2] = digitWidth * digitCount;
		bounds[3] = anm.getUnionBounds()[3];
	
		setExtraWidth(this.extraWidth);
	}

	public final void setValue(int value) {
		
		if (wrapMode == WRAP_MOD) {
		
			// Wraps by remainder: 1234 with three digits becomes 234. A negative remainder such as
			// -5 is raised to 0 below.
			this.value = value % maxValue;
		} else {
			
			this.value = value;
			if (this.value >= maxValue) {
				this.value = maxValue - 1;
			}
		}
		
		if (this.value < 0) {
			this.value = 0;
		}
		
		bounds = null;
	}

	public final void setExtraWidth(int extra) {
		
		bounds = null;
		
		extraWidth = extra;
		
		digitWidth = scene.getUnionBounds()[2];
		digitWidth += extra;
		
		if (suffix != null) {
			
			this.suffix = suffix;
			
			suffixSprite = new Sprite(suffix);
			
			suffixSprite.setTop(this.getBounds()[1]);
			
			bounds[2] = digitCount * digitWidth + suffix.getUnionBounds()[2];
		}
	}

	public final boolean drawAt(int x, int y, Graphics g) {
		int x0 = x;

		// Digits come out most significant first: 42 with three digits gives 0 at place 100, 4 at
		// place 10, then 2.
		int mval = maxValue / 10;

		int unsorted = this.value;
		int digit = 0;
		
		Animation digits = this.scene;
		
		switch (this.align) {
		
		case ALIGN_CENTER:
			x0 -= this.getBounds()[2]/2;
			
			if (this.suffix == null) {
				x0 += this.scene.getUnionBounds()[2]/2;
			}
			
			break;
	
		case ALIGN_RIGHT:
			x0 -= this.getBounds()[2];
			
			if (this.suffix == null) {
				x0 += this.scene.getUnionBounds()[2]/2;
			}
			
			
			break;
		case ALIGN_LEFT:
			break;
		}
		
		while (mval >= 1) {
			digit = unsorted / mval;

			unsorted -= digit * mval;

			int length = digitWidth;
			
			// with variable width, leading zeros are skipped
			if (variableWidth == 0 || mval == 1 || this.value >= mval*10 || digit > 0) {
			
				digits.setFrame(digit);
				digits.paint(g, x0, y);

				x0 += length;
			}
			
			mval /= 10;
		}
		
		if (suffix != null) {
			
			this.suffixSprite.setTop(this.getBounds()[1]);
			
			// The suffix frame depends on the last digit drawn: 1, 2 and 3 pick frames 0, 1 and 2,
			// and any other digit picks frame 3.
			switch (digit) {
			
			case 1:
				suffix.setFrame(0);
				break;
			case 2:
				suffix.setFrame(1);
				break;	
			case 3:
				suffix.setFrame(2);
				break;
			default:
				suffix.setFrame(3);
				break;		
			}
			
			suffix.paint(g, x0, y - (digits.getUnionBounds()[3] - suffix.getUnionBounds()[3])/2);
		}
		
		return true;
	}
	
	/*
	 * Enable variable width
	 */
	public final void enableVariableWidth(int dummy) {
		
		variableWidth = 1;
		
		bounds = null;
	}

	public final int[] getBounds() {
		
		if (this.bounds != null) {
			switch (this.align) {
			
			case ALIGN_CENTER:
				this.bounds[0] = position[0] - this.bounds[2]/2;
				break;
			default:
				this.bounds[0] = position[0] + scene.getUnionBounds()[0];
				break;
			case ALIGN_RIGHT:
				this.bounds[0] = position[0] - this.bounds[2];
				break;
			}
			
			this.bounds[1] = position[1] + scene.getUnionBounds()[1];
			
			return this.bounds;
		}
		
		this.bounds = new int[4];
		
		this.bounds[0] = position[0] + scene.getUnionBounds()[0];
		this.bounds[1] = position[1] + scene.getUnionBounds()[1];
		
		int dCount = digitCount;
		
		// Counts only the digits the value needs, so 345 counts 3.
		if (variableWidth == 1) {
			dCount = 1;
			int tmpval = this.value;
			while (tmpval >= 10) {
				++dCount;
				tmpval/=10;
			}
		}
		
		// With three digits, a frame 8 wide and extraWidth 2, digitWidth is 10 and the width is 3
		// * 10 - 2 = 28.
		this.bounds[2] = dCount * digitWidth - extraWidth;
		this.bounds[3] = scene.getUnionBounds()[3];

		
		switch (this.align) {
		
		case ALIGN_CENTER:
			this.bounds[0] = position[0] - this.bounds[2]/2;
			break;
		case ALIGN_LEFT:
			break;
		case ALIGN_RIGHT:
			this.bounds[0] = position[0] - this.bounds[2];
			break;
		}
		
		return bounds;
	}
	
	public final void setAlign(int align) {
		this.align = align;
		
		this.bounds = null;
	}
}
