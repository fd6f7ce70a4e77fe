/*
 * Draws a triangle as a backdrop, offset by the paint position. Each vertex is kept both as given
 * and converted by GameCanvas.toFixed. The bounding box is computed once in the constructor and
 * returned as x, y, width, height.
 */
import javax.microedition.lcdui.Graphics;

public final class Pointer implements Backdrop {

	public int[] fixedXs;
	public int[] fixedYs;
	public int[] xs;
	public int[] ys;
	private int[] bounds;

	public int[] color = GameCanvas.colorGreen;

	private boolean filled = true;

	public int flags = 0;

	public Pointer(int x1, int y1, int x2, int y2, int x3, int y3) {
		this.fixedXs = new int[] { GameCanvas.toFixed(x1),
				GameCanvas.toFixed(x2), GameCanvas.toFixed(x3) };

		this.fixedYs = new int[] { GameCanvas.toFixed(y1),
				GameCanvas.toFixed(y2), GameCanvas.toFixed(y3) };

		this.xs = new int[] { x1, x2, x3 };
		this.ys = new int[] { y1, y2, y3 };

		bounds = new int[4];
		
		// Takes the minimum and maximum over the three vertices and turns the maximum into a size:
		// vertices (0,0), (10,4) and (5,12) give bounds 0, 0, 10, 12.
		bounds[0] = x1 < x2 ? x1 : x2;
		bounds[0] = bounds[0] < x3 ? bounds[0] : x3;
		bounds[2] = x1 > x2 ? x1 : x2;
		bounds[2] = bounds[2] > x3 ? bounds[2] : x3;
		bounds[2] -= bounds[0];
		
		bounds[1] = y1 < y2 ? y1 : y2;
		bounds[1] = bounds[1] < y3 ? bounds[1] : y3;
		
		bounds[3] = y1 > y2 ? y1 : y2;
		bounds[3] = bounds[3] > y3 ? bounds[3] : y3;
		
		bounds[3] -= bounds[1];
	}

	public final boolean paint(Graphics g, int x, int y) {

		g.setColor(color[0], color[1], color[2]);

		if (filled) {
			g.fillTriangle(xs[0]+x, ys[0]+y, xs[1]+x, ys[1]+y, xs[2]+x, ys[2]+y);
		} else {

			g.drawLine(xs[0]+x, ys[0]+y, xs[1]+x, ys[1]+y);
			g.drawLine(xs[1]+x, ys[1]+y, xs[2]+x, ys[2]+y);
			g.drawLine(xs[2]+x, ys[2]+y, xs[0]+x, ys[0]+y);
		}

		return true;
	}

	public final int[] getBounds() {
		return bounds;
	}
}
