/*
 * Wraps a BaseScreen as a frame: painting is delegated to the screen, and the bounds are fixed
 * once at the screen width and the HUD height.
 */
import javax.microedition.lcdui.Graphics;

public final class PanelLayer implements Backdrop {
	private int[] bounds;
	private final BaseScreen panel;

	public PanelLayer(BaseScreen panel) {
		this.panel = panel;
		this.bounds = new int[]{ 0, 0, GameCanvas.width, BaseScreen.hudSize };
	}
	
	public final boolean paint(Graphics g, int refX, int refY) {
		panel.paint(g, refX, refY);
		return true;
	}
	
	public final int[] getBounds() {
		return this.bounds;
	}
}
