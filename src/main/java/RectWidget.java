/*
 * Frame that fills or outlines a rect relative to the reference point, in an RGB colour held as a
 * three-element array. The text and image frames build on it.
 */
import javax.microedition.lcdui.Graphics;

public class RectWidget implements Backdrop {
	int[] bounds;
	protected int[] background;
	public boolean filled;
	/**
	 * While false, paint draws nothing. setBounds sets it.
	 */
	boolean hasBounds;

	public RectWidget(int x, int y, int width, int height) {
		this.background = GameCanvas.colorBlack;
		this.filled = true;
		this.bounds = GameCanvas.makeRect(x, y, width, height);
		this.hasBounds = true;
	}
	
	public RectWidget() {
	    this(0, 0, 0, 0);
	    // Starts as a zero rect that paints nothing until setBounds is called.
	    this.hasBounds = false;
 }
	
	public boolean paint(Graphics g, int refX, int refY) {
		if (!hasBounds || background == null) {
			return true;
		}
		// The colour array is read as red, green and blue at indices 0 to 2.
		g.setColor(background[0], background[1], background[2]);
		if (filled) {
			g.fillRect(refX + bounds[0], refY + bounds[1], bounds[2], bounds[3]);
		} else {
			g.drawRect(refX + bounds[0], refY + bounds[1], bounds[2], bounds[3]);
		}
		return true;
	}

	public final void setBounds(int x, int y, int w, int h) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
		hasBounds = true;
	}

	public int[] getBounds() {
		if (bounds != null) {
			return bounds;
		}
		// Frames without bounds report Container.EMPTY_BOUNDS.
		return Container.EMPTY_BOUNDS;
	}

	public void setBackground(int[] colorRef) {
		// Keeps the caller's array, so changing it later changes the colour.
		background = colorRef;
	}

	public final int[] getBackground() {
		return background;
	}

	public final void setFilled(boolean fillMode) {
		filled = fillMode;
	}
}
